package com.pritelix.androidbridge.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pritelix.androidbridge.R
import com.pritelix.androidbridge.model.BridgeConfig
import com.pritelix.androidbridge.model.WorkerUiState
import com.pritelix.androidbridge.service.WorkerForegroundService
import com.pritelix.androidbridge.service.WorkerRuntime
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Settings and status screen: the bridge server's base URL, device ID and token, the worker's
 * start and stop, and the live worker state.
 */
class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var baseUrlInput: EditText
    private lateinit var deviceIdInput: EditText
    private lateinit var tokenInput: EditText
    private lateinit var workerButton: Button
    private lateinit var statusText: TextView
    private lateinit var detailsText: TextView
    private lateinit var logsText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        baseUrlInput = requireViewById(R.id.base_url_input)
        deviceIdInput = requireViewById(R.id.device_id_input)
        tokenInput = requireViewById(R.id.token_input)
        workerButton = requireViewById(R.id.worker_button)
        statusText = requireViewById(R.id.status_text)
        detailsText = requireViewById(R.id.details_text)
        logsText = requireViewById(R.id.logs_text)

        WorkerRuntime.refresh(this)
        val config = WorkerRuntime.uiState.value.config
        baseUrlInput.setText(config.baseUrl)
        deviceIdInput.setText(config.deviceId)
        tokenInput.setText(config.token)

        requireViewById<Button>(R.id.save_button).setOnClickListener { saveConfig() }
        workerButton.setOnClickListener { toggleWorker() }
        requireViewById<Button>(R.id.accessibility_button).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        scope.launch { observeUiState() }
    }

    override fun onResume() {
        super.onResume()
        WorkerRuntime.refresh(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun saveConfig() {
        val config = BridgeConfig(
            baseUrl = baseUrlInput.text.toString(),
            deviceId = deviceIdInput.text.toString(),
            token = tokenInput.text.toString(),
        )
        if (!config.isValid()) {
            val missing = listOfNotNull(
                getString(R.string.label_base_url).takeIf { config.normalizedBaseUrl().isBlank() },
                getString(R.string.label_device_id).takeIf { config.normalizedDeviceId().isBlank() },
            )
            WorkerRuntime.setStatus(getString(R.string.status_config_missing, missing.joinToString(", ")))
            return
        }
        WorkerRuntime.saveConfig(this, config)
        WorkerRuntime.setStatus(getString(R.string.status_config_saved))
    }

    private fun toggleWorker() {
        val intent = Intent(this, WorkerForegroundService::class.java)
        if (WorkerRuntime.uiState.value.isWorkerRunning) stopService(intent) else startForegroundService(intent)
    }

    fun render(state: WorkerUiState) {
        statusText.text = state.status
        workerButton.setText(if (state.isWorkerRunning) R.string.button_stop else R.string.button_start)
        fun yesNo(value: Boolean) = getString(if (value) R.string.yes else R.string.no)
        fun orNever(value: String) = value.ifBlank { getString(R.string.never) }
        val details = mutableListOf(
            getString(R.string.detail_worker, yesNo(state.isWorkerRunning)),
            getString(R.string.detail_accessibility, yesNo(state.accessibilityEnabled), yesNo(state.accessibilityConnected)),
            getString(R.string.detail_last_poll, orNever(state.lastPollAt)),
            getString(R.string.detail_last_sync, orNever(state.lastSyncAt)),
            getString(R.string.detail_last_action, orNever(state.lastActionAt), state.lastActionSummary),
            getString(R.string.detail_last_error, orNever(state.lastErrorAt), state.lastErrorMessage),
            getString(R.string.detail_counters, state.actionsExecuted, state.consecutiveErrors),
        )
        if (state.isBroadcasting) details += getString(R.string.detail_broadcast, state.broadcastUrl)
        detailsText.text = details.joinToString("\n")
        logsText.text = state.logs.joinToString("\n")
    }
}
