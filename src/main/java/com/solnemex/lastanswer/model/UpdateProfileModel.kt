/*
 * Pairs a status flag and message with a ProfileModel payload that can be null.
 */
package com.solnemex.lastanswer.model

data class UpdateProfileModel(
    var status: Boolean,
    var message: String,
    var data: ProfileModel?,
)
