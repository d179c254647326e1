package com.pritelix.androidbridge.model

/**
 * Every field has a default, so WorkerUiState() is the idle starting state; timestamp fields hold
 * empty strings, not null, until first set.
 */
data class WorkerUiState(
    val config: BridgeConfig = BridgeConfig(),
    val isWorkerRunning: Boolean = false,
    val accessibilityEnabled: Boolean = false,
    val accessibilityConnected: Boolean = false,
    val status: String = "Idle",
    val logs: List<String> = emptyList(),
    val lastSyncAt: String = "",
    val lastActionAt: String = "",
    val lastActionSummary: String = "",
    val lastErrorAt: String = "",
    val lastErrorMessage: String = "",
    val lastPollAt: String = "",
    val consecutiveErrors: Int = 0,
    val actionsExecuted: Int = 0,
    val isBroadcasting: Boolean = false,
    val broadcastUrl: String = ""
)
