package com.pritelix.androidbridge.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-serialisable overlay window snapshot: its visible texts, buttons and
 * bounds, and whether it blocks the main app.
 */
data class OverlayWindowPayload(
    val packageName: String,
    val title: String,
    val windowType: String,
    val texts: List<String>,
    val buttons: List<OverlayButtonPayload>,
    val isBlockingMainApp: Boolean,
    val bounds: JSONObject,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("packageName", packageName)
        // The title key is left out when blank, so readers must treat a missing title as empty.
        if (title.isNotBlank()) put("title", title)
        put("windowType", windowType)
        put("texts",   JSONArray(texts))
        // Each button is nested as its own JSON object.
        put("buttons", JSONArray(buttons.map { it.toJson() }))
        put("isBlockingMainApp", isBlockingMainApp)
        put("bounds", bounds)
    }
}
