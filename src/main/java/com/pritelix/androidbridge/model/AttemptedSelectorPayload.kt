package com.pritelix.androidbridge.model

import org.json.JSONObject

data class AttemptedSelectorPayload(
    val text: String? = null,
    val contentDescription: String? = null,
    val className: String? = null,
    val resourceId: String? = null,
    val x: Int? = null,
    val y: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val exact: Boolean? = null
) {
    /**
     * Null and blank strings are omitted, so only the selector parts actually tried appear;
     * numbers and exact are kept even when zero or false.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        text?.takeIf { it.isNotBlank() }?.let { put("text", it) }
        contentDescription?.takeIf { it.isNotBlank() }?.let { put("contentDescription", it) }
        className?.takeIf { it.isNotBlank() }?.let { put("className", it) }
        resourceId?.takeIf { it.isNotBlank() }?.let { put("resourceId", it) }
        x?.let { put("x", it) }
        y?.let { put("y", it) }
        width?.let { put("width", it) }
        height?.let { put("height", it) }
        exact?.let { put("exact", it) }
    }
}
