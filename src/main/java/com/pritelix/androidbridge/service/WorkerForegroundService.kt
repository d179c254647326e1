package com.pritelix.androidbridge.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.IBinder
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.pritelix.androidbridge.R
import com.pritelix.androidbridge.accessibility.NodeSelector
import com.pritelix.androidbridge.accessibility.PriteLixAccessibilityService
import com.pritelix.androidbridge.model.ActionFailureContextPayload
import com.pritelix.androidbridge.model.ActionResultPayload
import com.pritelix.androidbridge.model.AndroidAction
import com.pritelix.androidbridge.model.BridgeConfig
import com.pritelix.androidbridge.model.DeviceInfoPayload
import com.pritelix.androidbridge.model.InstalledAppPayload
import com.pritelix.androidbridge.model.OcrHintPayload
import com.pritelix.androidbridge.model.OcrTextBlockPayload
import com.pritelix.androidbridge.model.OcrTextPayload
import com.pritelix.androidbridge.model.ScreenStatePayload
import com.pritelix.androidbridge.model.ScreenStateSnapshot
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground worker: heartbeats every 30 s, polls the bridge server for actions every 2 s, runs each
 * through the accessibility service and posts its result.
 */
class WorkerForegroundService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var sentAppsHash = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        if (loop?.isActive == true) return START_STICKY
        val config = BridgePreferences.load(this)
        if (!config.isValid()) {
            WorkerRuntime.setStatus(getString(R.string.status_invalid_config))
            WorkerRuntime.logError(getString(R.string.status_invalid_config))
            stopSelf()
            return START_NOT_STICKY
        }
        WorkerRuntime.setWorkerRunning(true)
        WorkerRuntime.setStatus(getString(R.string.status_worker_running))
        WorkerRuntime.log(getString(R.string.log_worker_started, config.normalizedBaseUrl()))
        loop = scope.launch { runLoop(config) }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        WorkerRuntime.setWorkerRunning(false)
        if (loop != null) {
            WorkerRuntime.setStatus(getString(R.string.status_worker_stopped))
            WorkerRuntime.log(getString(R.string.status_worker_stopped))
        }
        super.onDestroy()
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_worker_running))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    private suspend fun runLoop(config: BridgeConfig) {
        var lastHeartbeat = 0L
        while (scope.isActive) {
            if (System.currentTimeMillis() - lastHeartbeat >= HEARTBEAT_INTERVAL_MS) {
                lastHeartbeat = System.currentTimeMillis()
                guarded(R.string.error_heartbeat) { sendHeartbeat(config) }
            }
            guarded(R.string.error_poll) { poll(config) }
            delay(POLL_INTERVAL_MS)
        }
    }

    /** Any failure becomes the last error and a log line; the loop goes on. */
    private suspend fun guarded(messageId: Int, block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!scope.isActive) return
            val message = getString(messageId, error.message ?: error.javaClass.simpleName)
            WorkerRuntime.setLastError(now(), message)
            WorkerRuntime.logError(message, error)
        }
    }

    private fun sendHeartbeat(config: BridgeConfig) {
        val apps = installedApps()
        val appsHash = sha256Hex(apps.joinToString("\n") { it.packageName })
        val state = WorkerRuntime.uiState.value
        val metrics = resources.displayMetrics
        val payload = DeviceInfoPayload.fromDevice(
            deviceId = config.normalizedDeviceId(),
            accessibilityEnabled = PriteLixAccessibilityService.isEnabled(this),
            accessibilityConnected = PriteLixAccessibilityService.isConnected(),
            workerRunning = state.isWorkerRunning,
            actionsExecuted = state.actionsExecuted,
            consecutiveErrors = state.consecutiveErrors,
            installedAppsHash = appsHash,
            installedAppsCount = apps.size,
            installedApps = if (appsHash != sentAppsHash) apps else emptyList(),
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            screenDensity = metrics.densityDpi,
        )
        request(config, "POST", "heartbeat", payload.toJson().toString())
        sentAppsHash = appsHash
        WorkerRuntime.setLastSync(now())
    }

    private fun installedApps(): List<InstalledAppPayload> {
        val pm = packageManager
        return pm.getInstalledApplications(0).map {
            InstalledAppPayload(it.packageName, it.loadLabel(pm).toString(), pm.getLaunchIntentForPackage(it.packageName) != null)
        }.sortedBy { it.packageName }
    }

    private suspend fun poll(config: BridgeConfig) {
        val actions = JSONArray(request(config, "GET", "actions"))
        WorkerRuntime.setLastPoll(now())
        for (index in 0 until actions.length()) {
            val action = AndroidAction.fromJson(actions.getJSONObject(index))
            val result = runWorkerAction(this, config, action)
            WorkerRuntime.incrementActionsExecuted()
            val summary = "${action.type}: ${result.status}" + (result.reasonCode?.let { " ($it)" } ?: "")
            WorkerRuntime.setLastAction(now(), summary)
            WorkerRuntime.log(getString(R.string.log_action, action.id, summary))
            request(config, "POST", "results", result.toJson().toString())
            WorkerRuntime.setLastSync(now())
        }
    }

    /** One exchange with the bridge server; non-2xx answers throw. */
    private fun request(config: BridgeConfig, method: String, path: String, body: String? = null): String {
        val deviceId = URLEncoder.encode(config.normalizedDeviceId(), "UTF-8")
        val connection = URL("${config.normalizedBaseUrl()}/devices/$deviceId/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val token = config.normalizedToken()
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("$method $path: HTTP $code")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun executeAction(config: BridgeConfig, action: AndroidAction): ActionResultPayload {
        val deviceId = config.normalizedDeviceId()
        if (action.type == "set_ocr_mode") {
            val mode = action.stringArg("mode").lowercase(Locale.US)
            if (mode !in OCR_MODES) {
                return ActionResultPayload.fromAction(action, deviceId, false, "Unknown OCR mode: $mode", reasonCode = "invalid_mode")
            }
            WorkerRuntime.setOcrMode(mode)
            return ActionResultPayload.fromAction(action, deviceId, true, "OCR mode set to $mode")
        }
        if (action.type !in SCREEN_ACTIONS) {
            return ActionResultPayload.fromAction(
                action, deviceId, false, "Unsupported action type: ${action.type}", reasonCode = "unsupported_action",
            )
        }
        val a11y = PriteLixAccessibilityService.instance
            ?: return ActionResultPayload.fromAction(
                action, deviceId, false, "Accessibility service is not connected", reasonCode = "accessibility_unavailable",
            )
        return when (action.type) {
            "tap" -> tap(a11y, deviceId, action)
            "element_info" -> elementInfo(a11y, deviceId, action)
            "screen_state" -> screenState(a11y, deviceId, action)
            else -> screenshotResult(action, deviceId, a11y.captureScreen())
        }
    }

    private suspend fun tap(a11y: PriteLixAccessibilityService, deviceId: String, action: AndroidAction): ActionResultPayload {
        val selector = NodeSelector.fromAction(action)
        if (!selector.hasCriteria()) {
            return ActionResultPayload.fromAction(action, deviceId, false, "Tap needs a selector", reasonCode = "missing_selector")
        }
        val started = System.currentTimeMillis()
        val before = a11y.snapshot()
        val node = a11y.findNode(selector)
        val x = selector.boundsX
        val y = selector.boundsY
        if (node == null && (x == null || y == null)) return notFound(a11y, deviceId, action, selector, before)
        val tapped = coroutineScope {
            // The wait starts before the click: a change signalled with no collector is lost.
            val change = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(SCREEN_CHANGE_TIMEOUT_MS) { awaitScreenChanged() } }
            val done = (node != null && a11y.click(node)) || run {
                val rect = android.graphics.Rect().also { node?.getBoundsInScreen(it) }
                a11y.tapAt(x ?: rect.centerX(), y ?: rect.centerY())
            }
            if (done) change.await() else change.cancel()
            done
        }
        val after = a11y.snapshot()
        val fingerprintBefore = before?.let(::screenFingerprint)
        val fingerprintAfter = after?.let(::screenFingerprint)
        return ActionResultPayload.fromAction(
            action, deviceId, tapped,
            if (tapped) "Tapped ${selector.describe()}" else "Tap on ${selector.describe()} was not performed",
            packageName = before?.packageName,
            activityName = before?.className,
            rootSource = before?.rootSource,
            attemptedStrategy = selector.primaryStrategy(),
            attemptedSelector = selector.toAttemptedSelectorPayload(),
            timingMs = System.currentTimeMillis() - started,
            screenKeyBefore = before?.let(::screenKey),
            screenKeyAfter = after?.let(::screenKey),
            screenFingerprintBefore = fingerprintBefore,
            screenFingerprintAfter = fingerprintAfter,
            screenChanged = fingerprintBefore != fingerprintAfter,
        )
    }

    private fun elementInfo(a11y: PriteLixAccessibilityService, deviceId: String, action: AndroidAction): ActionResultPayload {
        val selector = NodeSelector.fromAction(action)
        if (!selector.hasCriteria()) {
            return ActionResultPayload.fromAction(action, deviceId, false, "element_info needs a selector", reasonCode = "missing_selector")
        }
        val node = a11y.findNode(selector) ?: return notFound(a11y, deviceId, action, selector, a11y.snapshot())
        return ActionResultPayload.fromAction(
            action, deviceId, true, "Found ${selector.describe()}",
            attemptedStrategy = selector.primaryStrategy(),
            attemptedSelector = selector.toAttemptedSelectorPayload(),
            data = a11y.elementInfo(node).toJson().toString(),
            dataType = "element_info",
        )
    }

    /** blocked_by_overlay when a blocking overlay is up, else element_not_found with what the screen shows. */
    private fun notFound(
        a11y: PriteLixAccessibilityService,
        deviceId: String,
        action: AndroidAction,
        selector: NodeSelector,
        snapshot: ScreenStateSnapshot?,
    ): ActionResultPayload {
        val blocking = a11y.overlayWindows().firstOrNull { it.isBlockingMainApp }
        return ActionResultPayload.fromAction(
            action, deviceId, false,
            if (blocking != null) "An overlay blocks ${selector.describe()}" else "No element matches ${selector.describe()}",
            packageName = snapshot?.packageName,
            activityName = snapshot?.className,
            rootSource = snapshot?.rootSource,
            attemptedStrategy = selector.primaryStrategy(),
            attemptedSelector = selector.toAttemptedSelectorPayload(),
            reasonCode = if (blocking != null) "blocked_by_overlay" else "element_not_found",
            failureContext = if (blocking != null) null else ActionFailureContextPayload(
                snapshot?.visibleTexts.orEmpty(), snapshot?.elements?.size ?: 0,
            ),
            blockedBy = blocking,
        )
    }

    private suspend fun screenState(a11y: PriteLixAccessibilityService, deviceId: String, action: AndroidAction): ActionResultPayload {
        val snapshot = a11y.snapshot()
            ?: return ActionResultPayload.fromAction(action, deviceId, false, "No window content is available")
        val hint = ocrHint(snapshot)
        val mode = WorkerRuntime.ocrMode.value
        val ocrText = if (mode == "always" || (mode == "auto" && hint.recommended)) {
            a11y.captureScreen()?.let { bitmap ->
                val started = System.currentTimeMillis()
                val ocr = recognizeText(bitmap)
                OcrTextPayload(
                    ocr.fullText, ocr.blockCount,
                    ocr.blocks.map { OcrTextBlockPayload(it.text, it.confidence, it.boundsX, it.boundsY, it.boundsWidth, it.boundsHeight) },
                    ocr.imageWidth, ocr.imageHeight,
                    processingMs = System.currentTimeMillis() - started,
                )
            }
        } else null
        val payload = ScreenStatePayload.fromSnapshot(
            deviceId, snapshot, PriteLixAccessibilityService.isEnabled(this),
            screenKey(snapshot), screenFingerprint(snapshot),
            overlayWindows = a11y.overlayWindows(),
            ocrHint = hint,
            ocrText = ocrText,
        )
        return ActionResultPayload.fromAction(
            action, deviceId, true, "Screen state captured",
            packageName = snapshot.packageName,
            activityName = snapshot.className,
            rootSource = snapshot.rootSource,
            data = payload.toJson().toString(),
            dataType = "screen_state",
        )
    }

    /** screenshot and ocr from a captured bitmap; null means the capture failed. */
    internal suspend fun screenshotResult(action: AndroidAction, deviceId: String, bitmap: Bitmap?): ActionResultPayload {
        if (bitmap == null) {
            return ActionResultPayload.fromAction(action, deviceId, false, "Screenshot failed", reasonCode = "screenshot_failed")
        }
        if (action.type == "ocr") {
            val ocr = recognizeText(bitmap)
            return ActionResultPayload.fromAction(
                action, deviceId, true, "Recognized ${ocr.blockCount} text blocks",
                data = ocr.toJson().toString(), dataType = "ocr",
            )
        }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return ActionResultPayload.fromAction(
            action, deviceId, true, "Screenshot ${bitmap.width}x${bitmap.height}",
            data = Base64.encodeToString(png, Base64.NO_WRAP), dataType = "image/png",
        )
    }

    private suspend fun recognizeText(bitmap: Bitmap): OcrResult = withContext(Dispatchers.IO) {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val text = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
        val blocks = text.textBlocks.map { block ->
            val lines = block.lines.map { line ->
                val box = line.boundingBox ?: android.graphics.Rect()
                OcrTextLine(line.text, line.confidence, box.left, box.top, box.width(), box.height())
            }
            val box = block.boundingBox ?: android.graphics.Rect()
            val confidence = if (lines.isEmpty()) 0f else lines.map { it.confidence }.average().toFloat()
            OcrTextBlock(block.text, confidence, box.left, box.top, box.width(), box.height(), lines)
        }
        OcrResult(text.text, blocks.size, blocks, bitmap.width, bitmap.height)
    }

    private companion object {
        const val CHANNEL_ID = "bridge_worker"
        const val NOTIFICATION_ID = 1
        const val HEARTBEAT_INTERVAL_MS = 30_000L
        const val POLL_INTERVAL_MS = 2_000L
        const val SCREEN_CHANGE_TIMEOUT_MS = 2_000L
        const val TIMEOUT_MS = 10_000
        val OCR_MODES = listOf("off", "auto", "always")
        val SCREEN_ACTIONS = listOf("tap", "screen_state", "element_info", "screenshot", "ocr")

        fun now(): String = LocalTime.now().format(WorkerRuntime.timeFormatter)

        fun screenKey(snapshot: ScreenStateSnapshot): String = sha256Hex("${snapshot.packageName}/${snapshot.className}")

        fun screenFingerprint(snapshot: ScreenStateSnapshot): String = sha256Hex(
            snapshot.elements.joinToString("\n") {
                "${it.className}|${it.resourceId}|${it.text}|${it.contentDescription}|" +
                    "${it.boundsLeft},${it.boundsTop},${it.boundsRight},${it.boundsBottom}"
            },
        )

        /** OCR is recommended over a WebView or when under a tenth of the elements carry text. */
        fun ocrHint(snapshot: ScreenStateSnapshot): OcrHintPayload {
            val total = snapshot.elements.size
            val texts = snapshot.visibleTexts.size
            val ratio = if (total == 0) 0f else texts.toFloat() / total
            val webView = snapshot.elements.firstOrNull { it.className?.contains("WebView") == true }
            return OcrHintPayload(
                recommended = webView != null || ratio < LOW_TEXT_RATIO,
                reason = when {
                    webView != null -> "webview"
                    ratio < LOW_TEXT_RATIO -> "low_text_ratio"
                    else -> "text_available"
                },
                webViewBounds = webView?.let {
                    JSONObject().apply {
                        put("x", it.boundsLeft)
                        put("y", it.boundsTop)
                        put("width", it.boundsRight - it.boundsLeft)
                        put("height", it.boundsBottom - it.boundsTop)
                    }
                },
                accessibleTextCount = texts,
                totalElementCount = total,
                textToElementRatio = ratio,
            )
        }

        const val LOW_TEXT_RATIO = 0.1f
    }
}
