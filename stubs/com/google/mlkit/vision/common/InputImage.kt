// Stand-in for ML Kit's InputImage, which no registry here serves: holds the bitmap; this stand-in
// reads the bitmap as given, so only rotation 0 is meant.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
