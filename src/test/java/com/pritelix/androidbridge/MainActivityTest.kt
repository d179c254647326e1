package com.pritelix.androidbridge

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pritelix.androidbridge.service.WorkerForegroundService
import com.pritelix.androidbridge.service.WorkerRuntime
import com.pritelix.androidbridge.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.type(id: Int, value: String) = requireViewById<EditText>(id).setText(value)

    private fun MainActivity.shown(id: Int): String {
        shadowOf(Looper.getMainLooper()).idle()
        return requireViewById<TextView>(id).text.toString()
    }

    @Test
    fun settingsAreSavedAndComeBackWhileABlankUrlIsRefused() {
        val activity = open()
        activity.type(R.id.base_url_input, " ")
        activity.type(R.id.device_id_input, "pixel-1")
        activity.requireViewById<Button>(R.id.save_button).performClick()
        assertEquals("Missing: Base URL", activity.shown(R.id.status_text))

        activity.type(R.id.base_url_input, "http://127.0.0.1:8765/")
        activity.type(R.id.token_input, "tok")
        activity.requireViewById<Button>(R.id.save_button).performClick()
        assertEquals("Settings saved", activity.shown(R.id.status_text))

        val reopened = open()
        assertEquals(
            listOf("http://127.0.0.1:8765", "pixel-1", "tok"),
            listOf(R.id.base_url_input, R.id.device_id_input, R.id.token_input).map { reopened.shown(it) },
        )
    }

    @Test
    fun workerStateShowsLive() {
        val activity = open()
        WorkerRuntime.setLastPoll("12:34:56")
        WorkerRuntime.setBroadcasting(true, "http://127.0.0.1:9000")
        WorkerRuntime.log("first")
        WorkerRuntime.log("second")

        val details = activity.shown(R.id.details_text)
        assertTrue(details, "Last poll: 12:34:56" in details && "Broadcasting at http://127.0.0.1:9000" in details)
        assertEquals(listOf("second", "first"), activity.shown(R.id.logs_text).lines().take(2).map { it.substringAfter("  ") })
    }

    @Test
    fun startAsksForTheWorkerAndStopStopsIt() {
        val activity = open()
        val button = activity.requireViewById<Button>(R.id.worker_button)
        button.performClick()
        assertEquals(WorkerForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        WorkerRuntime.setWorkerRunning(true)
        assertEquals("Stop worker", activity.shown(R.id.worker_button))
        button.performClick()
        assertEquals(WorkerForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        WorkerRuntime.setWorkerRunning(false)
    }
}
