/*
 * Records one element's raw properties with nullable text fields and a child count; unlike
 * ScreenElementPayload it has no id and no JSON conversion.
 */
package com.pritelix.androidbridge.model

data class ScreenElementSnapshot(
    val text: String?,
    val contentDescription: String?,
    val className: String?,
    val resourceId: String?,
    val clickable: Boolean,
    val enabled: Boolean,
    val visibleToUser: Boolean,
    val focused: Boolean,
    val editable: Boolean,
    val scrollable: Boolean,
    val depth: Int,
    val boundsLeft: Int,
    val boundsTop: Int,
    val boundsRight: Int,
    val boundsBottom: Int,
    val childCount: Int,
)
