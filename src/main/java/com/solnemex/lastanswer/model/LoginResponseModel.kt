/*
 * Holds a status flag and message with a mutable list of LoginResModel entries.
 */
package com.solnemex.lastanswer.model

data class LoginResponseModel(
    var status: Boolean,
    var message: String,
    var data: ArrayList<LoginResModel>,
)
