package com.pritelix.androidbridge.model

import org.json.JSONException
import org.json.JSONObject

/**
 * An interactive button in the visual overlay.
 *
 * @property text Button label text.
 * @property contentDescription Accessibility content description if available.
 * @property resourceId Android resource ID.
 * @property className Button class name.
 * @property strategy The tap strategy.
 * @property centerX Center X coordinate.
 * @property centerY Center Y coordinate.
 */
data class OverlayButtonPayload(
    val text: String,
    val contentDescription: String,
    val resourceId: String,
    val className: String,
    val strategy: String,
    val centerX: Int,
    val centerY: Int
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("text", text)
            // Empty or whitespace-only values are left out, while text is always written, even
            // when empty.
            if (contentDescription.isNotBlank()) put("contentDescription", contentDescription)
            if (resourceId.isNotBlank()) put("resourceId", resourceId)
            put("strategy", strategy)
            put("centerX", centerX)
            put("centerY", centerY)
        }
    }
}
