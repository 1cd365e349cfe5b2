package cz.dalmenex.zmenteto.common

import android.Manifest

/**
 * The permission the QR scanner needs before it can be opened.
 */
const val CAMERA_PERMISSION_REQUIRED = Manifest.permission.CAMERA
