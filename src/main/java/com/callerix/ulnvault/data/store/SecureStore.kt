/*
 * Wraps one SharedPreferences instance behind string and int accessors, preferring
 * EncryptedSharedPreferences under an AES-256-GCM master key. init() must run before any other
 * call, because prefs is lateinit and every accessor reads it. Writes use apply(), so later reads
 * see them at once while the disk write happens in the background.
 */
package com.callerix.ulnvault.data.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File

object SecureStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = try {
            createEncrypted(context)
        } catch (e: Exception) {
            Log.w("SecureStore", "encrypted prefs failed, rebuilding: ${e.message}")
            try {
                runCatching {
                    context.getSharedPreferences("ulnvault_secure", Context.MODE_PRIVATE)
                        .edit().clear().apply()
                }
                runCatching {
                    // The prefs directory sits under the app data directory, which is the parent
                    // of filesDir.
                    val prefsFile = File(context.filesDir.parentFile, "shared_prefs/ulnvault_secure.xml")
                    prefsFile.delete()
                }
                createEncrypted(context)
            } catch (e2: Exception) {
                Log.e("SecureStore", "rebuild failed, plain fallback: ${e2.message}")
                context.getSharedPreferences("ulnvault_secure_fallback", Context.MODE_PRIVATE)
            }
        }
    }

    private fun createEncrypted(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            "ulnvault_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getString(key: String, default: String = ""): String {
        return prefs.getString(key, default) ?: default
    }

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, default: Int = 0): Int {
        return prefs.getInt(key, default)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
