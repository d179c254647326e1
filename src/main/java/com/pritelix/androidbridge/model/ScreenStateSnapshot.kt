package com.pritelix.androidbridge.model

import java.time.Instant

/**
 * capturedAt defaults to the ISO-8601 UTC instant at which this snapshot is constructed.
 */
data class ScreenStateSnapshot(
    val packageName: String,
    val className: String,
    val visibleTexts: List<String>,
    val elements: List<ScreenElementSnapshot>,
    val rootSummary: String,
    val rootSource: String,
    val capturedAt: String = Instant.now().toString()
)
