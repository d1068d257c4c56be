/*
 * Holds one history entry (date, message, chat_id and status), all as mutable properties.
 */
package com.solnemex.lastanswer.model

data class ChatHistory(
    var date: String,
    var message: String,
    var chat_id: String,
    var status: Boolean
)
