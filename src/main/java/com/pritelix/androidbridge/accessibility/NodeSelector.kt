package com.pritelix.androidbridge.accessibility

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.pritelix.androidbridge.model.AndroidAction
import com.pritelix.androidbridge.model.AttemptedSelectorPayload

data class NodeSelector(
    val text: String = "",
    val contentDescription: String = "",
    val className: String = "",
    val resourceId: String = "",
    val boundsX: Int? = null,
    val boundsY: Int? = null,
    val boundsWidth: Int? = null,
    val boundsHeight: Int? = null,
    val exact: Boolean = false,
    val corner: String = "",
) {
    /**
     * A point counts only when both x and y are set; width and height alone are not criteria.
     */
    fun hasCriteria(): Boolean =
        text.isNotBlank() ||
            contentDescription.isNotBlank() ||
            className.isNotBlank() ||
            resourceId.isNotBlank() ||
            (boundsX != null && boundsY != null)

    /**
     * Ranks resourceId first, unlike describe(), which ranks text first for a readable label.
     */
    fun primaryStrategy(): String = when {
        resourceId.isNotBlank() -> "resource_id"
        contentDescription.isNotBlank() -> "content_description"
        text.isNotBlank() -> "text"
        className.isNotBlank() -> "class_name"
        boundsX != null && boundsY != null -> "bounds"
        else -> "unknown"
    }

    fun describe(): String = when {
        text.isNotBlank() -> text
        contentDescription.isNotBlank() -> contentDescription
        resourceId.isNotBlank() -> resourceId
        className.isNotBlank() -> className
        boundsX != null && boundsY != null -> "($boundsX,$boundsY)"
        else -> ""
    }

    fun toAttemptedSelectorPayload(): AttemptedSelectorPayload? {
        // Returns null when there are no criteria, so every payload built here has at least one.
        if (!hasCriteria()) return null
        return AttemptedSelectorPayload(
            text.takeIf { it.isNotBlank() },
            contentDescription.takeIf { it.isNotBlank() },
            className.takeIf { it.isNotBlank() },
            resourceId.takeIf { it.isNotBlank() },
            boundsX,
            boundsY,
            boundsWidth,
            boundsHeight,
            exact.takeIf { hasCriteria() },
        )
    }

    fun matchesNode(node: AccessibilityNodeInfo): Boolean {
        // Node values are trimmed and null becomes empty; selector values are compared as given.
        val nodeText = node.text?.toString()?.trim().orEmpty()
        val nodeDescription = node.contentDescription?.toString()?.trim().orEmpty()
        val nodeClassName = node.className?.toString()?.trim().orEmpty()
        val nodeResourceId = node.viewIdResourceName?.trim().orEmpty()

        // The text criterion also accepts a match on the node's content description.
        if (text.isNotBlank()) {
            // Exact mode is still case-insensitive.
            val matches = if (exact) {
                nodeText.equals(text, ignoreCase = true) || nodeDescription.equals(text, ignoreCase = true)
            } else {
                nodeText.contains(text, ignoreCase = true) || nodeDescription.contains(text, ignoreCase = true)
            }
            if (!matches) return false
        }

        if (contentDescription.isNotBlank()) {
            val matches = if (exact) {
                nodeDescription.equals(contentDescription, ignoreCase = true)
            } else {
                nodeDescription.contains(contentDescription, ignoreCase = true)
            }
            if (!matches) return false
        }

        // className and resourceId always match by substring, whatever exact says.
        if (className.isNotBlank() && !nodeClassName.contains(className, ignoreCase = true)) {
            return false
        }

        if (resourceId.isNotBlank() && !nodeResourceId.contains(resourceId, ignoreCase = true)) {
            return false
        }

        if (boundsX != null && boundsY != null) {
            // Matching is a point test: the node's screen rect must contain (x, y). Width and
            // height play no part.
            val rect = Rect()
            node.getBoundsInScreen(rect)
            if (!rect.contains(boundsX, boundsY)) {
                return false
            }
        }

        // All checks passing is not enough: a selector with no criteria matches no node.
        return hasCriteria()
    }

    companion object {
        fun fromAction(action: AndroidAction): NodeSelector {
            val payload = action.payload
            return NodeSelector(
                text = action.stringArg("targetText", "text", "label"),
                contentDescription = action.stringArg("contentDescription", "contentDesc", "description"),
                className = action.stringArg("className", "class"),
                resourceId = action.stringArg("resourceId", "viewId"),
                // Negative values mean the coordinate was not supplied.
                boundsX = payload.optInt("x", -1).takeIf { it >= 0 },
                boundsY = payload.optInt("y", -1).takeIf { it >= 0 },
                boundsWidth = payload.optInt("width", -1).takeIf { it >= 0 },
                boundsHeight = payload.optInt("height", -1).takeIf { it >= 0 },
                exact = payload.optBoolean("exact", false),
                corner = action.stringArg("corner"),
            )
        }
    }
}
