package com.pritelix.androidbridge

import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.pritelix.androidbridge.accessibility.NodeSelector
import com.pritelix.androidbridge.accessibility.PriteLixAccessibilityService
import com.pritelix.androidbridge.service.WorkerRuntime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AccessibilityServiceTest {
    private val controller = Robolectric.buildService(PriteLixAccessibilityService::class.java).create()
    private val service = controller.get()

    private fun connect() = ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")

    @Test
    fun enabledFromSecureSettingsConnectedAndSignalsScreenChanges() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(PriteLixAccessibilityService.isEnabled(context))
        Settings.Secure.putString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:${context.packageName}/${PriteLixAccessibilityService::class.java.name}",
        )
        assertTrue(PriteLixAccessibilityService.isEnabled(context))

        connect()
        assertTrue(PriteLixAccessibilityService.isConnected() && WorkerRuntime.uiState.value.accessibilityConnected)
        runBlocking {
            val changed = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(2000) { WorkerRuntime.screenChanged.first() } }
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
            changed.await()
        }
        controller.destroy()
        assertFalse(PriteLixAccessibilityService.isConnected() || WorkerRuntime.uiState.value.accessibilityConnected)
    }

    @Test
    fun snapshotWalksDepthFirstAndFallsBackToTheApplicationWindow() {
        val hidden = node("Hidden").apply { isVisibleToUser = false }
        val root = node("Top", children = arrayOf(node("Middle", children = arrayOf(hidden)), node("Side")))
        shadowOf(service).setWindows(listOf(window(AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 0, 1080, 1920), root)))

        val snapshot = service.snapshot()!!

        assertEquals("windows", snapshot.rootSource)
        assertEquals(listOf(0, 1, 2, 1), snapshot.elements.map { it.depth })
        assertEquals(listOf(2, 1, 0, 0), snapshot.elements.map { it.childCount })
        assertEquals(listOf("Top", "Middle", "Side"), snapshot.visibleTexts)
    }

    @Test
    fun clickLandsOnTheNearestClickableAncestor() {
        val label = node("Pay now")
        val row = node(className = "android.widget.LinearLayout", clickable = true, children = arrayOf(label))
        shadowOf(service).setRootInActiveWindow(node(children = arrayOf(row)))

        val found = service.findNode(NodeSelector(text = "pay"))!!

        assertTrue(service.click(found))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).performedActions)
        assertTrue(shadowOf(label).performedActions.isEmpty())
    }

    @Test
    fun overlaysBlockOnlyWhenTheyCoverTheCentreOfTheMainRoot() {
        shadowOf(service).setRootInActiveWindow(node("Shop"))
        val dialog = node("Allow?", children = arrayOf(node("OK", "android.widget.Button", Rect(500, 1000, 600, 1100), true)))
        shadowOf(service).setWindows(listOf(
            window(AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 0, 1080, 1920), node("Shop")),
            window(AccessibilityWindowInfo.TYPE_SYSTEM, Rect(0, 0, 1080, 100), node("12:00")),
            window(AccessibilityWindowInfo.TYPE_INPUT_METHOD, Rect(0, 1200, 1080, 1920), node("Keyboard")),
            window(AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY, Rect(100, 700, 980, 1300), dialog),
        ))

        val overlays = service.overlayWindows()

        assertEquals(listOf("12:00", "Allow?"), overlays.map { it.texts.first() })
        assertEquals(listOf(false, true), overlays.map { it.isBlockingMainApp })
        val ok = overlays[1].buttons.single()
        assertEquals(listOf("text", "550", "1050"), listOf(ok.strategy, "${ok.centerX}", "${ok.centerY}"))
    }
}
