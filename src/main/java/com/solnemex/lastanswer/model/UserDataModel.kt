/*
 * Has the same three fields as UpdateProfileModel: status, message and a nullable ProfileModel.
 */
package com.solnemex.lastanswer.model

data class UserDataModel(
    var status: Boolean,
    var message: String,
    var data: ProfileModel?,
)
