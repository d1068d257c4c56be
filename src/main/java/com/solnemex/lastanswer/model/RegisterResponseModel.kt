/*
 * Holds a status flag and message with an optional LoginModel that may be null.
 */
package com.solnemex.lastanswer.model

data class RegisterResponseModel(
    var status: Boolean,
    var message: String,
    var data: LoginModel?,
)
