/*
 * Bundles a status flag and message with a chat_id string, all reassignable.
 */
package com.solnemex.lastanswer.model

data class StartChatModel (var status: Boolean, var message: String, var chat_id: String)
