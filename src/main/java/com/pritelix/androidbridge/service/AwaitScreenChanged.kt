package com.pritelix.androidbridge.service

import kotlinx.coroutines.flow.first

/**
 * Suspend until the runtime reports the next screen change.
 */
internal suspend fun awaitScreenChanged() {
        // first() resumes on one emission and then stops collecting; with no emission it waits
        // indefinitely.
        WorkerRuntime.screenChanged.first()
    }
