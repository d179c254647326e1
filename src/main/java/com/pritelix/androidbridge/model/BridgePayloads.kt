package com.pritelix.androidbridge.model

/**
 * Schema version written into every payload sent to the bridge server.
 */
internal const val SCHEMA_VERSION = 2
