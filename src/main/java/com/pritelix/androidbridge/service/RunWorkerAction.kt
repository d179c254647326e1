/*
 * Forwards one action and the bridge configuration to the foreground service and returns the
 * result payload its executeAction produces.
 */
package com.pritelix.androidbridge.service

import com.pritelix.androidbridge.model.ActionResultPayload
import com.pritelix.androidbridge.model.AndroidAction
import com.pritelix.androidbridge.model.BridgeConfig

internal suspend fun runWorkerAction(
    service: WorkerForegroundService,
    config: BridgeConfig,
    action: AndroidAction,
): ActionResultPayload {
    return service.executeAction(config, action)
    }
