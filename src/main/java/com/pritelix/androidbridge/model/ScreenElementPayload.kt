/*
 * Carries one screen element in flat, non-null form and turns it into a JSONObject with toJson,
 * where the bounds are stored as edges but written out as an origin plus a size.
 */
package com.pritelix.androidbridge.model

import org.json.JSONObject

data class ScreenElementPayload(
    val id: String,
    val text: String,
    val contentDescription: String,
    val className: String,
    val resourceId: String,
    val clickable: Boolean,
    val enabled: Boolean,
    val visible: Boolean,
    val focused: Boolean,
    val editable: Boolean,
    val scrollable: Boolean,
    val depth: Int,
    val boundsLeft: Int,
    val boundsTop: Int,
    val boundsRight: Int,
    val boundsBottom: Int,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("text", text)
        put("contentDescription", contentDescription)
        put("className", className)
        // Blank resource ids are left out, so readers must treat a missing key as empty.
        if (resourceId.isNotBlank()) put("resourceId", resourceId)
        put("clickable", clickable)
        put("enabled", enabled)
        put("visible", visible)
        // These three flags appear only when true, so an absent key means false.
        if (focused) put("focused", true)
        if (editable) put("editable", true)
        if (scrollable) put("scrollable", true)
        put("depth", depth)
        put(
            "bounds",
            JSONObject().apply {
                put("x", boundsLeft)
                put("y", boundsTop)
                // Edges become a size: for example, left 40 and right 140 give width 100.
                put("width", boundsRight - boundsLeft)
                put("height", boundsBottom - boundsTop)
            }
        )
    }
}
