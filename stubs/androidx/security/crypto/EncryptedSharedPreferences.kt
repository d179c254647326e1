// Stand-in for androidx.security.crypto's EncryptedSharedPreferences, which no registry here serves:
// only the members the app calls (getString, edit, putString, apply); every other member throws.
// Names are encrypted deterministically (AES-GCM with an IV derived from the name by HMAC-SHA256),
// values with AES-GCM and a random IV, both stored Base64 in a plain prefs file of the given name.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.lang.reflect.Proxy
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec

class EncryptedSharedPreferences private constructor(
    private val file: SharedPreferences,
    private val masterKey: MasterKey,
) : SharedPreferences by unsupported() {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    override fun getString(key: String, defValue: String?): String? {
        val stored = file.getString(encryptName(key), null) ?: return defValue
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        return String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(IV_SIZE)).doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    override fun edit(): SharedPreferences.Editor = Editor()

    private inner class Editor : SharedPreferences.Editor by unsupported() {
        private val pending = mutableMapOf<String, String?>()

        override fun putString(key: String, value: String?): SharedPreferences.Editor = apply { pending[key] = value }

        override fun apply() {
            val editor = file.edit()
            pending.forEach { (key, value) ->
                val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
                if (value == null) editor.remove(encryptName(key))
                else editor.putString(encryptName(key), encode(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.toByteArray())))
            }
            editor.apply()
        }
    }

    private fun encryptName(name: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(masterKey.key) }
        val iv = mac.doFinal(name.toByteArray()).copyOf(IV_SIZE)
        return encode(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(name.toByteArray()))
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, masterKey.key, GCMParameterSpec(128, iv)) }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    companion object {
        private const val IV_SIZE = 12

        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            keyScheme: PrefKeyEncryptionScheme,
            valueScheme: PrefValueEncryptionScheme,
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey)

        private inline fun <reified T> unsupported(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
                throw UnsupportedOperationException("${method.name} is not part of this stand-in")
            } as T
    }
}
