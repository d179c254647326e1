package com.pritelix.androidbridge.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the screen showed when an action found no target: at most 20 visible texts and the number
 * of elements.
 */
data class ActionFailureContextPayload(
    val visibleTexts: List<String>,
    val elementCount: Int
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("visibleTexts", JSONArray(visibleTexts.take(20)))
        put("elementCount", elementCount)
    }
}
