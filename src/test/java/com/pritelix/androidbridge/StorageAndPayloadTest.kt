package com.pritelix.androidbridge

import com.pritelix.androidbridge.model.BridgeConfig
import com.pritelix.androidbridge.model.ScreenElementSnapshot
import com.pritelix.androidbridge.model.ScreenStatePayload
import com.pritelix.androidbridge.model.ScreenStateSnapshot
import com.pritelix.androidbridge.service.BridgePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageAndPayloadTest {
    @Test
    fun configComesBackWithTheTokenOnlyInEncryptedPrefs() {
        val context = RuntimeEnvironment.getApplication()
        BridgePreferences.save(context, BridgeConfig(" http://127.0.0.1:8080/ ", " pixel-1 ", " tok-secret "))

        assertEquals(BridgeConfig("http://127.0.0.1:8080", "pixel-1", "tok-secret"), BridgePreferences.load(context))
        val plain = context.getSharedPreferences("pritelix_bridge_prefs", 0).all.toString()
        val encrypted = context.getSharedPreferences("pritelix_secure_prefs", 0).all
        assertFalse(plain.contains("tok-secret"))
        assertEquals(1, encrypted.size)
        assertFalse(encrypted.toString().contains("tok-secret") || encrypted.toString().contains("bridge_token"))
    }

    @Test
    fun fromSnapshotTrimsMapsAndCapsElementsAndTexts() {
        val element = ScreenElementSnapshot(
            " Buy ", null, "android.widget.Button", " shop:id/buy ", true, true, true, false, false, false,
            2, 10, 20, 110, 70, 0,
        )
        val snapshot = ScreenStateSnapshot(
            " com.example.shop ", " ShopActivity ",
            listOf(" A", "A", "") + (1..50).map { "text $it" },
            List(130) { element }, " summary ", "windows",
        )

        val payload = ScreenStatePayload.fromSnapshot("pixel-1", snapshot, true, "key", "print")

        assertEquals(120, payload.elements.size)
        assertEquals("node_119", payload.elements.last().id)
        assertEquals(40, payload.visibleTexts.size)
        assertEquals(listOf("A", "text 1"), payload.visibleTexts.take(2))
        assertEquals("ShopActivity", payload.activityName)
        val json = payload.elements.first().toJson()
        assertEquals("Buy", json.getString("text"))
        assertEquals("", json.getString("contentDescription"))
        assertEquals("shop:id/buy", json.getString("resourceId"))
        assertEquals(true, json.getBoolean("visible"))
        assertEquals("{\"x\":10,\"y\":20,\"width\":100,\"height\":50}", json.getJSONObject("bounds").toString())
    }
}
