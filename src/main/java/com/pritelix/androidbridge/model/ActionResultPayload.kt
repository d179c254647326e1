/*
 * Builds the record reporting how one device action ended and turns it into a JSON object.
 * fromAction fills a record from an AndroidAction, maps the success flag to a status of
 * "completed" or "failed" and stamps the current time. toJson always writes the identifying and
 * status fields. It writes the optional details only when they are present, and for most text
 * details only when they are not blank.
 */
package com.pritelix.androidbridge.model

import java.time.Instant

import org.json.JSONObject

/**
 * Nullable fields stand for details that may not apply to a given action. schemaVersion defaults
 * to SCHEMA_VERSION, so callers normally leave it unset.
 */
data class ActionResultPayload(
    val actionId: String,
    val deviceId: String,
    val type: String,
    val status: String,
    val message: String?,
    val timestamp: String,
    val data: String? = null,
    val dataType: String? = null,
    val packageName: String? = null,
    val activityName: String? = null,
    val rootSource: String? = null,
    val attemptedStrategy: String? = null,
    val attemptedSelector: AttemptedSelectorPayload? = null,
    val reasonCode: String? = null,
    val timingMs: Long? = null,
    val screenKeyBefore: String? = null,
    val screenKeyAfter: String? = null,
    val screenFingerprintBefore: String? = null,
    val screenFingerprintAfter: String? = null,
    val screenChanged: Boolean? = null,
    val failureContext: ActionFailureContextPayload? = null,
    val blockedBy: OverlayWindowPayload? = null,
    val schemaVersion: Int = SCHEMA_VERSION
) {
    /**
     * Serializes every field except the optional ones that are null or, for most text fields,
     * blank, so the receiver sees only details that carry a value.
     */
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("schemaVersion", schemaVersion)
            put("actionId", actionId)
            put("deviceId", deviceId)
            put("type", type)
            put("status", status)
            // With org.json, putting a null value removes the key, so a null message leaves no
            // "message" key rather than a JSON null.
            put("message", message)
            put("timestamp", timestamp)
            // data and dataType are only null-checked, so an empty data string is still sent,
            // unlike the text fields below.
            data?.let { put("data", it) }
            dataType?.let { put("dataType", it) }
            // A blank value such as "  " is dropped, just like null, so the key is missing from
            // the output.
            packageName?.takeIf { it.isNotBlank() }?.let { put("packageName", it) }
            activityName?.takeIf { it.isNotBlank() }?.let { put("activityName", it) }
            rootSource?.takeIf { it.isNotBlank() }?.let { put("rootSource", it) }
            attemptedStrategy?.takeIf { it.isNotBlank() }?.let { put("attemptedStrategy", it) }
            // Nested payloads are written as their own JSON objects through their toJson methods.
            attemptedSelector?.let { put("attemptedSelector", it.toJson()) }
            reasonCode?.takeIf { it.isNotBlank() }?.let { put("reasonCode", it) }
            // Only null is skipped, so a timing of 0 ms is still written.
            timingMs?.let { put("timingMs", it) }
            screenKeyBefore?.takeIf { it.isNotBlank() }?.let { put("screenKeyBefore", it) }
            screenKeyAfter?.takeIf { it.isNotBlank() }?.let { put("screenKeyAfter", it) }
            screenFingerprintBefore?.takeIf { it.isNotBlank() }?.let { put("screenFingerprintBefore", it) }
            screenFingerprintAfter?.takeIf { it.isNotBlank() }?.let { put("screenFingerprintAfter", it) }
            // A false value is still written, which tells the receiver that the screen was checked
            // and did not change, as opposed to no key at all.
            screenChanged?.let { put("screenChanged", it) }
            failureContext?.let { put("failureContext", it.toJson()) }
            blockedBy?.let { put("blockedBy", it.toJson()) }
        }

    companion object {
        /**
         * Takes actionId and type from the action. Sets status to "completed" when success is true
         * and to "failed" otherwise. The timestamp is Instant.now() as an ISO-8601 UTC string
         * ending in "Z". Every other argument is copied as given.
         */
        fun fromAction(
            action: AndroidAction,
            deviceId: String,
            success: Boolean,
            message: String?,
            packageName: String? = null,
            activityName: String? = null,
            rootSource: String? = null,
            attemptedStrategy: String? = null,
            attemptedSelector: AttemptedSelectorPayload? = null,
            reasonCode: String? = null,
            timingMs: Long? = null,
            screenKeyBefore: String? = null,
            screenKeyAfter: String? = null,
            screenFingerprintBefore: String? = null,
            screenFingerprintAfter: String? = null,
            screenChanged: Boolean? = null,
            failureContext: ActionFailureContextPayload? = null,
            blockedBy: OverlayWindowPayload? = null,
            data: String? = null,
            dataType: String? = null
        ): ActionResultPayload =
            ActionResultPayload(
                actionId = action.id,
                deviceId = deviceId,
                type = action.type,
                status = if (success) "completed" else "failed",
                message = message,
                timestamp = Instant.now().toString(),
                data = data,
                dataType = dataType,
                packageName = packageName,
                activityName = activityName,
                rootSource = rootSource,
                attemptedStrategy = attemptedStrategy,
                attemptedSelector = attemptedSelector,
                reasonCode = reasonCode,
                timingMs = timingMs,
                screenKeyBefore = screenKeyBefore,
                screenKeyAfter = screenKeyAfter,
                screenFingerprintBefore = screenFingerprintBefore,
                screenFingerprintAfter = screenFingerprintAfter,
                screenChanged = screenChanged,
                failureContext = failureContext,
                blockedBy = blockedBy
            )
    }
}
