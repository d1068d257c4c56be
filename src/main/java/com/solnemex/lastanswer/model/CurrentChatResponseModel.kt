/*
 * Holds read-only status, message and chat_id; since all are val, changed values need copy().
 */
package com.solnemex.lastanswer.model

data class CurrentChatResponseModel(
    val status: Boolean,
    val message: String,
    val chat_id : String
)
