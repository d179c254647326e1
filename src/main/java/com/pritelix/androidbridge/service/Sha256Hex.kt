package com.pritelix.androidbridge.service

import java.security.MessageDigest

/**
 * SHA-256 of the UTF-8 text as lowercase hex: screen keys, fingerprints and the apps hash.
 */
internal fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("", transform = HexByteFormatter)
