package com.pritelix.androidbridge

import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pritelix.androidbridge.accessibility.PriteLixAccessibilityService
import com.pritelix.androidbridge.service.WorkerForegroundService
import com.pritelix.androidbridge.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The app on its Robolectric host: does the host's part (secure settings, the activity, the
 * services, another app's screen) and prints what the main screen shows. Run as
 * mvn test -Dtest=BridgeStart -Dbridge.baseUrl=... -Dbridge.deviceId=... -Dbridge.token=...
 */
@RunWith(RobolectricTestRunner::class)
class BridgeStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${PriteLixAccessibilityService::class.java.name}",
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.base_url_input).setText(System.getProperty("bridge.baseUrl", ""))
        activity.requireViewById<EditText>(R.id.device_id_input).setText(System.getProperty("bridge.deviceId", ""))
        activity.requireViewById<EditText>(R.id.token_input).setText(System.getProperty("bridge.token", ""))
        activity.requireViewById<Button>(R.id.save_button).performClick()
        activity.requireViewById<Button>(R.id.worker_button).performClick()
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(WorkerForegroundService::class.java, it).create().startCommand(0, 1) }

        val service = Robolectric.setupService(PriteLixAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        val thanks = node("Thank you", children = arrayOf(node("Order placed")))
        val buy = node("Buy", "android.widget.Button", Rect(400, 1700, 680, 1800), clickable = true)
        shadowOf(buy).setOnPerformActionListener { _, _ ->
            shadowOf(service).setRootInActiveWindow(thanks)
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.example.shop"
                className = "com.example.shop.DoneActivity"
            })
            true
        }
        val shop = node("Shop", "android.widget.FrameLayout", children = arrayOf(node("Blue mug"), buy))
        shadowOf(service).setRootInActiveWindow(shop)
        val banner = node("Sale today", "android.widget.TextView", Rect(0, 0, 1080, 200))
        shadowOf(service).setWindows(listOf(
            window(AccessibilityWindowInfo.TYPE_APPLICATION, Rect(0, 0, 1080, 1920), AccessibilityNodeInfo.obtain(shop)),
            window(AccessibilityWindowInfo.TYPE_SYSTEM, Rect(0, 0, 1080, 200), banner),
        ))

        val end = System.currentTimeMillis() + Integer.getInteger("bridge.seconds", 8) * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        for (id in listOf(R.id.status_text, R.id.details_text, R.id.logs_text)) {
            println(activity.requireViewById<TextView>(id).text)
            println()
        }
    }
}
