package com.pritelix.androidbridge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.pritelix.androidbridge.accessibility.PriteLixAccessibilityService
import com.pritelix.androidbridge.model.ActionResultPayload
import com.pritelix.androidbridge.model.AndroidAction
import com.pritelix.androidbridge.model.BridgeConfig
import com.pritelix.androidbridge.model.DeviceInfoPayload
import com.pritelix.androidbridge.service.BridgePreferences
import com.pritelix.androidbridge.service.WorkerForegroundService
import com.pritelix.androidbridge.service.WorkerRuntime
import com.pritelix.androidbridge.service.runWorkerAction
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WorkerServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestBridgeServer("""[{"id":"a1","type":"set_ocr_mode","payload":{"mode":"off"}}]""")
    private val config = BridgeConfig(server.url, "pixel 1", "tok")
    private val a11yController = Robolectric.buildService(PriteLixAccessibilityService::class.java).create()
    private val a11y = a11yController.get().also { ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected") }
    private val workerController = Robolectric.buildService(WorkerForegroundService::class.java).create()
    private val buy = node("Buy", "android.widget.Button", Rect(400, 1700, 680, 1800), clickable = true)

    init {
        shadowOf(buy).setOnPerformActionListener { _, _ ->
            shadowOf(a11y).setRootInActiveWindow(node("Thank you"))
            a11y.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                className = "com.example.shop.DoneActivity"
            })
            true
        }
        showWindows(window(AccessibilityWindowInfo.TYPE_SYSTEM, Rect(0, 0, 1080, 100), node("12:00")))
        WorkerRuntime.setOcrMode("off")
    }

    @After
    fun tearDown() {
        workerController.destroy()
        a11yController.destroy()
        server.close()
    }

    private fun showWindows(vararg overlays: AccessibilityWindowInfo) {
        val shop = node("Shop", "android.widget.FrameLayout", children = arrayOf(node("Blue mug"), buy))
        shadowOf(a11y).setRootInActiveWindow(shop)
        shadowOf(a11y).setWindows(listOf(window(AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 0, 1080, 1920), shop)) + overlays)
    }

    private fun run(type: String, payload: String = "{}"): ActionResultPayload =
        runBlocking { runWorkerAction(workerController.get(), config, AndroidAction("id-$type", type, JSONObject(payload))) }

    private fun startWorker() {
        BridgePreferences.save(context, config)
        workerController.startCommand(0, 1)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun workerRunsUntilStoppedAndRefusesAnInvalidConfig() {
        startWorker()
        assertTrue(WorkerRuntime.uiState.value.isWorkerRunning)
        workerController.destroy()
        assertEquals(false to "Worker stopped", WorkerRuntime.uiState.value.let { it.isWorkerRunning to it.status })

        BridgePreferences.save(context, BridgeConfig("", "pixel-1"))
        val controller = Robolectric.buildService(WorkerForegroundService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals("Base URL and device ID must be set before starting", WorkerRuntime.uiState.value.status)
    }

    @Test
    fun heartbeatCarriesTokenCountersScreenAndApps() {
        startWorker()
        waitUntil { server.requests.isNotEmpty() }
        val (path, auth, body) = server.requests.first().split('|', limit = 3)
        assertEquals("POST /devices/pixel+1/heartbeat" to "Bearer tok", path to auth)
        val heartbeat = JSONObject(body)
        assertEquals(1, heartbeat.getInt("installedAppsCount"))
        assertEquals("com.pritelix.androidbridge", heartbeat.getJSONArray("installedApps").getJSONObject(0).getString("packageName"))
        assertEquals(64, heartbeat.getString("installedAppsHash").length)
        assertTrue(heartbeat.getJSONObject("screen").getInt("width") > 0)
        assertTrue(heartbeat.getBoolean("accessibilityConnected"))
    }

    @Test
    fun pollRunsEachActionAndPostsItsResult() {
        startWorker()
        waitUntil { server.requests.any { it.startsWith("POST /devices/pixel+1/results") } }
        val result = JSONObject(server.requests.first { "/results" in it }.substringAfterLast('|'))
        assertEquals("a1" to "completed", result.getString("actionId") to result.getString("status"))
        waitUntil { WorkerRuntime.uiState.value.lastActionSummary == "set_ocr_mode: completed" }
        assertTrue(WorkerRuntime.uiState.value.actionsExecuted > 0 && WorkerRuntime.uiState.value.lastPollAt.isNotEmpty())
    }

    @Test
    fun serverErrorsAreCountedAndTheNextGoodPollResetsThem() {
        server.close()
        WorkerRuntime.setLastPoll("")
        startWorker()
        waitUntil { WorkerRuntime.uiState.value.consecutiveErrors >= 2 }
        assertTrue(WorkerRuntime.uiState.value.lastErrorMessage.startsWith("Poll failed"))
        TestBridgeServer().use { good ->
            workerController.destroy()
            BridgePreferences.save(context, config.copy(baseUrl = good.url))
            Robolectric.buildService(WorkerForegroundService::class.java).create().startCommand(0, 1).also {
                waitUntil { WorkerRuntime.uiState.value.consecutiveErrors == 0 }
            }.destroy()
        }
    }

    @Test
    fun tapClicksTheTargetAndReportsTheScreenChange() {
        val result = run("tap", """{"text":"buy"}""").toJson()
        assertEquals("completed", result.getString("status"))
        assertEquals("text" to "active_window", result.getString("attemptedStrategy") to result.getString("rootSource"))
        assertTrue(result.getBoolean("screenChanged"))
        assertTrue(result.getString("screenKeyBefore") != result.getString("screenKeyAfter"))
    }

    @Test
    fun tapFailuresSayWhy() {
        assertEquals("missing_selector", run("tap").reasonCode)
        val notFound = run("tap", """{"text":"Checkout"}""")
        assertEquals("element_not_found", notFound.reasonCode)
        assertEquals(listOf("Shop", "Blue mug", "Buy") to 3, notFound.failureContext!!.let { it.visibleTexts to it.elementCount })

        showWindows(window(AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 500, 1080, 1400), node("Rate us")))
        val blocked = run("tap", """{"text":"Checkout"}""")
        assertEquals("blocked_by_overlay" to listOf("Rate us"), blocked.reasonCode to blocked.blockedBy!!.texts)
    }

    @Test
    fun screenStateCarriesKeysOverlaysAndOcrHint() {
        val result = run("screen_state")
        val state = JSONObject(result.data!!)
        assertEquals("screen_state", result.dataType)
        assertEquals(64, state.getString("screenFingerprint").length)
        assertEquals("12:00", state.getJSONArray("overlayWindows").getJSONObject(0).getJSONArray("texts").getString(0))
        assertEquals("text_available", state.getJSONObject("ocrHint").getString("reason"))
        assertEquals(listOf("Shop", "Blue mug", "Buy"), List(3) { state.getJSONArray("visibleTexts").getString(it) })
    }

    @Test
    fun elementInfoDescribesTheMatchedNode() {
        val result = run("element_info", """{"text":"Buy","exact":true}""")
        val info = JSONObject(result.data!!)
        assertEquals("element_info" to "Buy", result.dataType to info.getString("text"))
        assertEquals(280, info.getJSONObject("bounds").getInt("width"))
    }

    @Test
    fun ocrModeIsSetShownInTheHeartbeatAndChecked() {
        assertEquals("completed", run("set_ocr_mode", """{"mode":"Always"}""").status)
        val caps = DeviceInfoPayload.fromDevice("pixel-1", true, true, true).toJson().getJSONArray("capabilities")
        assertEquals("ocr_always", caps.getString(caps.length() - 1))
        assertEquals("invalid_mode", run("set_ocr_mode", """{"mode":"sometimes"}""").reasonCode)
        assertEquals("always", WorkerRuntime.ocrMode.value)
        assertEquals("unsupported_action", run("swipe").reasonCode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotIsAPngAndOcrReadsItsText() {
        shadowOf(a11y).setTakeScreenshotErrorCode(1)
        assertEquals("screenshot_failed", run("screenshot").reasonCode)

        val label = TextView(context).apply {
            text = "HELLO 123"
            textSize = 40f
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(20, 20, 20, 20)
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            layout(0, 0, measuredWidth, measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(label.width, label.height, Bitmap.Config.ARGB_8888).also { label.draw(Canvas(it)) }
        val worker = workerController.get()
        val png = runBlocking { worker.screenshotResult(AndroidAction("s", "screenshot"), "pixel-1", bitmap) }
        assertEquals("image/png", png.dataType)
        assertEquals("PNG", String(Base64.decode(png.data, Base64.DEFAULT), 1, 3))

        val ocr = runBlocking { worker.screenshotResult(AndroidAction("o", "ocr"), "pixel-1", bitmap) }
        val line = JSONObject(ocr.data!!).getJSONArray("blocks").getJSONObject(0).getJSONArray("lines").getJSONObject(0)
        assertEquals("HELLO 123", line.getString("text"))
        assertTrue(line.getDouble("confidence") > 0.5 && line.getJSONObject("bounds").getInt("width") > 0)
    }
}
