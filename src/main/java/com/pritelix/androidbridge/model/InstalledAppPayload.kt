/*
 * Describes one installed package as a small JSON object, which the device payload places in its
 * installedApps array.
 */
package com.pritelix.androidbridge.model

import org.json.JSONObject

data class InstalledAppPayload(
    val packageName: String,
    val label: String,
    val isLaunchable: Boolean
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("packageName", packageName)
            put("label", label)
            put("isLaunchable", isLaunchable)
        }
    }
}
