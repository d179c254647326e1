// Stand-in for androidx.security.crypto's MasterKey, which no registry here serves: only the members
// the app calls. The key is a generated AES-256 key kept in the app's private files, as there is no
// platform keystore on this host.
package androidx.security.crypto

import android.content.Context
import java.io.File
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val key: SecretKey) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        fun setKeyScheme(scheme: KeyScheme): Builder = this

        fun build(): MasterKey {
            val file = File(context.filesDir, DEFAULT_ALIAS)
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
            }
            return MasterKey(SecretKeySpec(file.readBytes(), "AES"))
        }
    }

    private companion object {
        const val DEFAULT_ALIAS = "_androidx_security_master_key_"
    }
}
