/*
 * Groups a user's name, mobile, password, image, token, activation and cha_id values, where only
 * mobile and password can be reassigned.
 */
package com.solnemex.lastanswer.model

data class ProfileModel(
    val name: String,
    var mobile: String,
    var password: String,
    val image: String,
    val fcm_token: String,
    val isActivated: String,
    val cha_id: String
)
