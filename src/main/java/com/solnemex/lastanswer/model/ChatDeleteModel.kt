/*
 * Holds a status flag and a message; as a data class, two instances compare by value.
 */
package com.solnemex.lastanswer.model

data class ChatDeleteModel(
    var status: Boolean,
    var message: String

)
