/*
 * Pairs a status and message with an image_path string; all three fields are var.
 */
package com.solnemex.lastanswer.model

data class ImageUploadModel(
    var status: Boolean,
    var message: String,
    var image_path: String
)
