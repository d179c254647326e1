package com.pritelix.androidbridge.model

/**
 * Private to this file, so other files cannot read it.
 */
private const val SCHEMA_VERSION = 2
