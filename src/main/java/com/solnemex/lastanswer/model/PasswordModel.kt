/*
 * Carries a status flag and message together with a single password string.
 */
package com.solnemex.lastanswer.model

data class PasswordModel(
    var status: Boolean,
    var message: String,
    var password: String
)
