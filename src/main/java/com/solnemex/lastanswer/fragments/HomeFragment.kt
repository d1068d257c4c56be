package com.solnemex.lastanswer.fragments

import android.net.Uri

/**
 * Each picker request uses a distinct code so returned results can be told apart.
 */
internal const val GALLERY_REQUEST_CODE = 333
internal const val CAMERA_REQUEST_CODE = 222
internal const val GALLERY_VIDEO_CODE = 444
internal const val CAMERA_VIDEO_CODE = 555
internal var mProfilePicturePath: String? = null
internal var mProfilePictureUri: Uri? = null
