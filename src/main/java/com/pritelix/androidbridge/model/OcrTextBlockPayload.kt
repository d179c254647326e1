package com.pritelix.androidbridge.model

import org.json.JSONException
import org.json.JSONObject

/**
 * A single block of text extracted from a screenshot.
 *
 * @property text The recognized text content.
 * @property confidence Recognition confidence.
 * @property boundsX Bounding box left coordinate.
 * @property boundsY Bounding box top coordinate.
 * @property boundsWidth Bounding box width.
 * @property boundsHeight Bounding box height.
 */
data class OcrTextBlockPayload(
    val text: String,
    val confidence: Float,
    val boundsX: Int,
    val boundsY: Int,
    val boundsWidth: Int,
    val boundsHeight: Int
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("text", text)
            // Widening to Double exposes float rounding: 0.9f is written as 0.8999999761581421. A
            // NaN confidence throws JSONException.
            put("confidence", confidence.toDouble())
            // Bounds are nested under one "bounds" object with keys x, y, width and height, not
            // flat like the properties.
            put("bounds", JSONObject().apply {
                put("x", boundsX)
                put("y", boundsY)
                put("width", boundsWidth)
                put("height", boundsHeight)
            })
        }
    }
}
