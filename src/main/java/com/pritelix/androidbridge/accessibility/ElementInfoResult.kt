package com.pritelix.androidbridge.accessibility

import org.json.JSONObject

data class ElementInfoResult(
    val text: String,
    val contentDescription: String,
    val className: String,
    val resourceId: String,
    val clickable: Boolean,
    val enabled: Boolean,
    val focused: Boolean,
    val selected: Boolean,
    val checked: Boolean,
    val editable: Boolean,
    val scrollable: Boolean,
    val visible: Boolean,
    val boundsLeft: Int,
    val boundsTop: Int,
    val boundsRight: Int,
    val boundsBottom: Int,
) {
    /**
     * contentDescription and resourceId are omitted when blank, but text is always written, even
     * when empty.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("text", text)
        if (contentDescription.isNotBlank()) put("contentDescription", contentDescription)
        put("className", className)
        if (resourceId.isNotBlank()) put("resourceId", resourceId)
        put("clickable", clickable)
        put("enabled", enabled)
        put("focused", focused)
        put("selected", selected)
        put("checked", checked)
        put("editable", editable)
        put("scrollable", scrollable)
        put("visible", visible)
        put("bounds", JSONObject().apply {
            put("x", boundsLeft)
            put("y", boundsTop)
            // Bounds go out as origin plus size, e.g. left 10, right 110 gives width 100.
            put("width", boundsRight - boundsLeft)
            put("height", boundsBottom - boundsTop)
        })
    }
}
