package com.pritelix.androidbridge.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Full OCR result from a screenshot, containing all extracted text and layout.
 *
 * @property fullText Complete text content of the image.
 * @property blockCount Number of text blocks detected.
 * @property blocks Individual text blocks with bounds.
 * @property imageWidth Source image width.
 * @property imageHeight Source image height.
 * @property cropRegion Optional region of interest that was cropped.
 * @property processingMs OCR processing time in milliseconds.
 */
data class OcrTextPayload(
    val fullText: String,
    val blockCount: Int,
    val blocks: List<OcrTextBlockPayload>,
    val imageWidth: Int,
    val imageHeight: Int,
    val cropRegion: JSONObject? = null,
    val processingMs: Long = 0
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("fullText", fullText)
            // Written as passed in, not computed from blocks.size, so the two can differ.
            put("blockCount", blockCount)
            put("imageWidth", imageWidth)
            put("imageHeight", imageHeight)
            cropRegion?.let { put("cropRegion", it) }
            // Zero, the default, and negative values leave the key out, so zero never appears in
            // the output.
            if (processingMs > 0) put("processingMs", processingMs)
            // An empty list yields an empty array, never a missing key.
            put("blocks", JSONArray(blocks.map { it.toJson() }))
        }
    }
}
