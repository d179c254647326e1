/*
 * Suspends while collecting runtime UI states and rendering each one through RenderingCollector.
 */
package com.pritelix.androidbridge.ui

import com.pritelix.androidbridge.service.WorkerRuntime

internal suspend fun MainActivity.observeUiState() {
        WorkerRuntime.uiState.collect(RenderingCollector(this))
    }
