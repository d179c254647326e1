/*
 * One recognized text line with its confidence and bounding box.
 */
package com.pritelix.androidbridge.service

data class OcrTextLine(
    val text: String,
    val confidence: Float,
    val boundsX: Int,
    val boundsY: Int,
    val boundsWidth: Int,
    val boundsHeight: Int,
)
