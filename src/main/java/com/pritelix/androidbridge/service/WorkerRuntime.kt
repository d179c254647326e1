/*
 * Holds the bridge worker's observable state as a process-wide singleton that screens can collect.
 * Each setter changes only its own fields through copy and publishes a new WorkerUiState snapshot.
 * refresh reloads the saved config and the accessibility status, while saveConfig persists the
 * config before publishing it. setLastError counts consecutive errors and setLastPoll clears that
 * count. log keeps a newest-first list of timestamped lines, and screen-change signals travel on a
 * separate SharedFlow.
 */
package com.pritelix.androidbridge.service

import android.content.Context
import android.util.Log

import com.pritelix.androidbridge.accessibility.PriteLixAccessibilityService
import com.pritelix.androidbridge.model.BridgeConfig
import com.pritelix.androidbridge.model.WorkerUiState

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object WorkerRuntime {
    private const val LOG_TAG = "PriteLixBridge"
    /**
     * Cap on retained UI log lines; once the cap is reached, the oldest entries fall off the end
     * of the list.
     */
    private const val MAX_LOG_LINES = 80
    internal val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
    private val _uiState = MutableStateFlow(WorkerUiState())

    /**
     * 画面の変化を通知するSharedFlow。
     */
    private val _screenChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Free-form mode string that starts as "off"; setOcrMode stores whatever value it is given.
     */
    private val _ocrMode = MutableStateFlow("off")
    val ocrMode: StateFlow<String> = _ocrMode.asStateFlow()

    fun setOcrMode(mode: String) {
        _ocrMode.value = mode
    }

    val uiState: StateFlow<WorkerUiState> = _uiState.asStateFlow()
    val screenChanged: SharedFlow<Unit> = _screenChanged.asSharedFlow()

    fun refresh(context: Context) {
        val config = BridgePreferences.load(context)
        val enabled = PriteLixAccessibilityService.isEnabled(context)
        // update applies the lambda atomically and retries if another thread changed the state
        // meanwhile, so concurrent setters keep each other's fields.
        _uiState.update {
            it.copy(
                config = config,
                accessibilityEnabled = enabled,
                accessibilityConnected = PriteLixAccessibilityService.isConnected()
            )
        }
    }

    fun saveConfig(context: Context, config: BridgeConfig) {
        BridgePreferences.save(context, config)
        _uiState.update { it.copy(config = config) }
    }

    fun setWorkerRunning(isRunning: Boolean) {
        _uiState.update { it.copy(isWorkerRunning = isRunning) }
    }

    fun setAccessibilityEnabled(enabled: Boolean) {
        _uiState.update { it.copy(accessibilityEnabled = enabled) }
    }

    fun setAccessibilityConnected(connected: Boolean) {
        _uiState.update { it.copy(accessibilityConnected = connected) }
    }

    fun setStatus(status: String) {
        _uiState.update { it.copy(status = status) }
    }

    fun setLastSync(timestamp: String) {
        _uiState.update { it.copy(lastSyncAt = timestamp) }
    }

    fun setLastAction(timestamp: String, summary: String) {
        _uiState.update {
            it.copy(
                lastActionAt = timestamp,
                lastActionSummary = summary
            )
        }
    }

    /**
     * Each call adds one to consecutiveErrors; for example, three failures give 1, 2, 3, and the
     * next setLastPoll returns it to 0.
     */
    fun setLastError(timestamp: String, message: String) {
        _uiState.update {
            it.copy(
                lastErrorAt = timestamp,
                lastErrorMessage = message,
                consecutiveErrors = it.consecutiveErrors + 1
            )
        }
    }

    // A successful poll resets the consecutive error count.
    fun setLastPoll(timestamp: String) {
        _uiState.update { it.copy(lastPollAt = timestamp, consecutiveErrors = 0) }
    }

    fun incrementActionsExecuted() {
        _uiState.update { it.copy(actionsExecuted = it.actionsExecuted + 1) }
    }

    fun setBroadcasting(isBroadcasting: Boolean, url: String) {
        _uiState.update { it.copy(isBroadcasting = isBroadcasting, broadcastUrl = url) }
    }

    /**
     * 画面変化を通知する。
     */
    fun notifyScreenChanged() {
        // tryEmit never suspends; if a signal already sits in the one-slot buffer for a slow
        // collector, this one is dropped, so bursts of changes collapse into one signal.
        _screenChanged.tryEmit(Unit)
    }

    fun log(message: String) {
        // Blank messages are ignored, both in logcat and in the UI list.
        if (message.isBlank()) return

        // Logcat gets the raw message, and only the UI copy is prefixed with the time.
        val formatted = "${LocalTime.now().format(timeFormatter)}  $message"
        Log.d(LOG_TAG, message)
        // The new line goes first and take trims the tail; with 80 lines already stored, the
        // oldest one is dropped.
        _uiState.update { current ->
            current.copy(logs = (listOf(formatted) + current.logs).take(MAX_LOG_LINES))
        }
    }

    fun logError(message: String, error: Throwable? = null) {
        if (message.isBlank()) return
        // Writes to logcat at error level with the stack trace, then log records the same text
        // again at debug level and adds it to the UI list.
        Log.e(LOG_TAG, message, error)
        log(message)
    }
}
