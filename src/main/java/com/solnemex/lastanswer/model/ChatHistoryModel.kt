/*
 * Wraps a status and message around a mutable ArrayList of ChatHistory entries.
 */
package com.solnemex.lastanswer.model

import java.util.ArrayList

data class ChatHistoryModel(
    var status: Boolean,
    var message: String,
    var data : ArrayList<ChatHistory>
)
