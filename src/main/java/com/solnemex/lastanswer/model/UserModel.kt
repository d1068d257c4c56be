/*
 * Immutable value holder for one user record; every field, isActivated included, is a String.
 */
package com.solnemex.lastanswer.model

data class UserModel(
    val name: String,
    val mobile: String,
    val password: String,
    val image: String,
    val fcm_token :String,
    val isActivated : String,

)
