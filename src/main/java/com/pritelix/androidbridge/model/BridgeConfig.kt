package com.pritelix.androidbridge.model

data class BridgeConfig(
    val baseUrl: String = "",
    val deviceId: String = "",
    val token: String = ""
) {
    fun normalizedBaseUrl(): String = baseUrl.trim().removeSuffix("/")
    fun normalizedDeviceId(): String = deviceId.trim()
    fun normalizedToken(): String = token.trim()
    /**
     * Token may be blank; only base URL and device ID are required.
     */
    fun isValid(): Boolean = normalizedBaseUrl().isNotBlank() && normalizedDeviceId().isNotBlank()
}
