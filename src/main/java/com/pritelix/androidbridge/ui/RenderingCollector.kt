/*
 * Adapts the activity into a flow collector, so each emitted UI state goes straight to its render
 * method.
 */
package com.pritelix.androidbridge.ui

import com.pritelix.androidbridge.model.WorkerUiState
import kotlinx.coroutines.flow.FlowCollector

internal class RenderingCollector(
    private val activity: MainActivity,
) : FlowCollector<WorkerUiState> {
    override suspend fun emit(value: WorkerUiState) = activity.render(value)
}
