/*
 * Formats one byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.pritelix.androidbridge.service

internal val HexByteFormatter = { byte: Byte -> "%02x".format(byte) }
