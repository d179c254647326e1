/*
 * One recognized text block with its confidence, bounding box and lines.
 */
package com.pritelix.androidbridge.service

data class OcrTextBlock(
    val text: String,
    val confidence: Float,
    val boundsX: Int,
    val boundsY: Int,
    val boundsWidth: Int,
    val boundsHeight: Int,
    val lines: List<OcrTextLine>,
)
