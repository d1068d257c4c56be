/*
 * Pairs a status and message with an fcmToken string, all as mutable properties.
 */
package com.solnemex.lastanswer.model

data class FcmModel(
    var status: Boolean,
    var message: String,
    var fcmToken : String
)
