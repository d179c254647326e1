/*
 * Carries a recommendation on whether to fall back to OCR, with element and text counts, and
 * serializes it to a JSONObject.
 */
package com.pritelix.androidbridge.model

import org.json.JSONException
import org.json.JSONObject

/**
 * OCR fallback signal payload for structured JSON encoding.
 */
data class OcrHintPayload(
    val recommended: Boolean,
    val reason: String,
    val webViewBounds: JSONObject? = null,
    val accessibleTextCount: Int = 0,
    val totalElementCount: Int = 0,
    val textToElementRatio: Float = 0f
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("recommended", recommended)
            put("reason", reason)
            // When bounds are null the key is left out rather than written as JSON null.
            webViewBounds?.let { put("webViewBounds", it) }
            put("accessibleTextCount", accessibleTextCount)
            put("totalElementCount", totalElementCount)
            // Widened to Double for JSONObject's double overload, which throws JSONException if
            // the ratio is NaN or infinite.
            put("textToElementRatio", textToElementRatio.toDouble())
        }
    }
}
