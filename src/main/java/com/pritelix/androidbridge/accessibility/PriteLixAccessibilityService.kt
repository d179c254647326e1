package com.pritelix.androidbridge.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.pritelix.androidbridge.R
import com.pritelix.androidbridge.model.OverlayButtonPayload
import com.pritelix.androidbridge.model.OverlayWindowPayload
import com.pritelix.androidbridge.model.ScreenElementSnapshot
import com.pritelix.androidbridge.model.ScreenStateSnapshot
import com.pritelix.androidbridge.service.WorkerRuntime
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Reads the screen and acts on it for the worker: snapshots, node lookup, clicks, gestures,
 * overlay windows and screenshots.
 */
class PriteLixAccessibilityService : AccessibilityService() {
    @Volatile private var lastPackage = ""
    @Volatile private var lastActivity = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        WorkerRuntime.setAccessibilityEnabled(true)
        WorkerRuntime.setAccessibilityConnected(true)
        WorkerRuntime.log(getString(R.string.log_accessibility_connected))
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.packageName?.let { lastPackage = it.toString() }
            event.className?.let { lastActivity = it.toString() }
        }
        WorkerRuntime.notifyScreenChanged()
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        if (instance === this) instance = null
        WorkerRuntime.setAccessibilityConnected(false)
    }

    /** The main root and where it came from: the active window, else the first application window. */
    private fun mainRoot(): Pair<AccessibilityNodeInfo, String>? {
        rootInActiveWindow?.let { return it to ROOT_ACTIVE_WINDOW }
        val root = windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }?.root ?: return null
        return root to ROOT_WINDOWS
    }

    fun snapshot(): ScreenStateSnapshot? {
        val (root, source) = mainRoot() ?: return null
        val elements = mutableListOf<ScreenElementSnapshot>()
        val texts = mutableListOf<String>()
        walk(root, 0) { node, depth ->
            val rect = Rect().also(node::getBoundsInScreen)
            elements += ScreenElementSnapshot(
                text = node.text?.toString(),
                contentDescription = node.contentDescription?.toString(),
                className = node.className?.toString(),
                resourceId = node.viewIdResourceName,
                clickable = node.isClickable,
                enabled = node.isEnabled,
                visibleToUser = node.isVisibleToUser,
                focused = node.isFocused,
                editable = node.isEditable,
                scrollable = node.isScrollable,
                depth = depth,
                boundsLeft = rect.left,
                boundsTop = rect.top,
                boundsRight = rect.right,
                boundsBottom = rect.bottom,
                childCount = node.childCount,
            )
            visibleText(node)?.let(texts::add)
            false
        }
        val packageName = root.packageName?.toString() ?: lastPackage
        val activity = lastActivity.ifBlank { root.className?.toString().orEmpty() }
        return ScreenStateSnapshot(
            packageName = packageName,
            className = activity,
            visibleTexts = texts,
            elements = elements,
            rootSummary = "$packageName/$activity: ${elements.size} elements, ${texts.size} texts",
            rootSource = source,
        )
    }

    fun findNode(selector: NodeSelector): AccessibilityNodeInfo? {
        val root = mainRoot()?.first ?: return null
        var found: AccessibilityNodeInfo? = null
        walk(root, 0) { node, _ -> selector.matchesNode(node).also { if (it) found = node } }
        return found
    }

    /** Clicks the node or its nearest clickable ancestor; false when none takes the click. */
    fun click(node: AccessibilityNodeInfo): Boolean {
        var target: AccessibilityNodeInfo? = node
        while (target != null && !target.isClickable) target = target.parent
        return target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
    }

    fun tapAt(x: Int, y: Int): Boolean {
        val path = Path().apply { moveTo(x.toFloat(), y.toFloat()) }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, TAP_DURATION_MS))
            .build()
        return dispatchGesture(gesture, null, null)
    }

    /** Every window but the main one and the input method, with its texts and clickable nodes. */
    fun overlayWindows(): List<OverlayWindowPayload> {
        val all = windows
        val main = all.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
        val mainBounds = Rect().also { bounds -> mainRoot()?.first?.getBoundsInScreen(bounds) }
        return all.filter { it !== main && it.type != AccessibilityWindowInfo.TYPE_INPUT_METHOD }.map { window ->
            val root = window.root
            val texts = mutableListOf<String>()
            val buttons = mutableListOf<OverlayButtonPayload>()
            if (root != null) walk(root, 0) { node, _ ->
                visibleText(node)?.let(texts::add)
                if (node.isClickable) {
                    val text = node.text?.toString().orEmpty()
                    val description = node.contentDescription?.toString().orEmpty()
                    val resourceId = node.viewIdResourceName.orEmpty()
                    val className = node.className?.toString().orEmpty()
                    val rect = Rect().also(node::getBoundsInScreen)
                    buttons += OverlayButtonPayload(
                        text, description, resourceId, className,
                        NodeSelector(text, description, className, resourceId).primaryStrategy(),
                        rect.centerX(), rect.centerY(),
                    )
                }
                false
            }
            val bounds = Rect().also(window::getBoundsInScreen)
            OverlayWindowPayload(
                packageName = root?.packageName?.toString().orEmpty(),
                title = window.title?.toString().orEmpty(),
                windowType = windowTypeName(window.type),
                texts = texts,
                buttons = buttons,
                isBlockingMainApp = bounds.contains(mainBounds.centerX(), mainBounds.centerY()),
                bounds = JSONObject().apply {
                    put("x", bounds.left)
                    put("y", bounds.top)
                    put("width", bounds.width())
                    put("height", bounds.height())
                },
            )
        }
    }

    fun elementInfo(node: AccessibilityNodeInfo): ElementInfoResult {
        val rect = Rect().also(node::getBoundsInScreen)
        return ElementInfoResult(
            text = node.text?.toString().orEmpty(),
            contentDescription = node.contentDescription?.toString().orEmpty(),
            className = node.className?.toString().orEmpty(),
            resourceId = node.viewIdResourceName.orEmpty(),
            clickable = node.isClickable,
            enabled = node.isEnabled,
            focused = node.isFocused,
            selected = node.isSelected,
            checked = node.isChecked,
            editable = node.isEditable,
            scrollable = node.isScrollable,
            visible = node.isVisibleToUser,
            boundsLeft = rect.left,
            boundsTop = rect.top,
            boundsRight = rect.right,
            boundsBottom = rect.bottom,
        )
    }

    /**
     * The screen as a software Bitmap, or null when the capture fails or the platform is older than
     * Android 11. The one place where the screenshot's HardwareBuffer becomes a Bitmap.
     */
    suspend fun captureScreen(): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return suspendCancellableCoroutine { continuation ->
            takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    val bitmap = runCatching {
                        result.hardwareBuffer.use { buffer ->
                            Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                        }
                    }.getOrNull()
                    continuation.resume(bitmap)
                }

                override fun onFailure(errorCode: Int) {
                    continuation.resume(null)
                }
            })
        }
    }

    companion object {
        const val ROOT_ACTIVE_WINDOW = "active_window"
        const val ROOT_WINDOWS = "windows"
        private const val TAP_DURATION_MS = 50L

        @Volatile
        var instance: PriteLixAccessibilityService? = null
            private set

        fun isConnected(): Boolean = instance != null

        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val self = ComponentName(context, PriteLixAccessibilityService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }

        /** Text, else content description, of a node the user can see; null when blank. */
        private fun visibleText(node: AccessibilityNodeInfo): String? =
            (node.text ?: node.contentDescription)?.toString()?.takeIf { node.isVisibleToUser && it.isNotBlank() }

        /** Depth first, parent before children; stops when visit answers true. */
        private fun walk(node: AccessibilityNodeInfo, depth: Int, visit: (AccessibilityNodeInfo, Int) -> Boolean): Boolean {
            if (visit(node, depth)) return true
            for (index in 0 until node.childCount) {
                val child = node.getChild(index) ?: continue
                if (walk(child, depth + 1, visit)) return true
            }
            return false
        }

        private fun windowTypeName(type: Int): String = when (type) {
            AccessibilityWindowInfo.TYPE_APPLICATION -> "application"
            AccessibilityWindowInfo.TYPE_SYSTEM -> "system"
            AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY -> "accessibility_overlay"
            AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER -> "split_screen_divider"
            else -> "type_$type"
        }
    }
}
