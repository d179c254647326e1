package com.pritelix.androidbridge.model

import org.json.JSONObject
import java.util.UUID

data class AndroidAction(
    val id: String,
    val type: String,
    val payload: JSONObject = JSONObject()
) {
    /**
     * First non-blank trimmed value among keys, in the order given; empty string if none match.
     */
    fun stringArg(vararg keys: String): String {
        return keys.firstNotNullOfOrNull { key ->
            payload.optString(key).trim().takeIf { it.isNotEmpty() }
        }.orEmpty()
    }

    companion object {
        fun fromJson(source: JSONObject): AndroidAction {
            // A nested object wins in the order payload, params, arguments; otherwise the
            // remaining top-level fields form the payload.
            val payload = when {
                source.opt("payload") is JSONObject -> source.optJSONObject("payload") ?: JSONObject()
                source.opt("params") is JSONObject -> source.optJSONObject("params") ?: JSONObject()
                source.opt("arguments") is JSONObject -> source.optJSONObject("arguments") ?: JSONObject()
                else -> extractInlinePayload(source)
            }

            // A missing id gets a random UUID, so two parses of one id-less message differ.
            return AndroidAction(
                id = source.optString("actionId").ifBlank { source.optString("id").ifBlank { UUID.randomUUID().toString() } },
                type = source.optString("actionType").ifBlank { source.optString("type") },
                payload = payload
            )
        }

        private fun extractInlinePayload(source: JSONObject): JSONObject {
            val payload = JSONObject()
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key in listOf("actionId", "id", "type", "actionType")) continue
                payload.put(key, source.opt(key))
            }
            return payload
        }
    }
}
