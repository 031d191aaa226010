/*
 * Tracks privacy consent as a StateFlow that stays false until restore() reads the stored flag and
 * agreement version. accept() saves the flag, the version and a timestamp in Unix seconds, then
 * publishes true.
 */
package com.callerix.ulnvault.data.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 记录用户是否已同意隐私条款。
 */
object PrivacyConsentStore {
    private const val CURRENT_VERSION = 1

    private val _agreed = MutableStateFlow(false)
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    fun restore() {
        val value = SecureStore.getInt("privacy_agreed", 0)
        val version = SecureStore.getInt("privacy_agreement_ver", 0)
        // Consent counts only when the flag is 1 and the stored version equals CURRENT_VERSION, so
        // raising the version makes every earlier agreement need renewal.
        _agreed.value = value == 1 && version == CURRENT_VERSION
    }

    val needsConsent: Boolean
        get() = !_agreed.value

    fun accept() {
        SecureStore.putInt("privacy_agreed", 1)
        SecureStore.putInt("privacy_agreement_ver", CURRENT_VERSION)
        SecureStore.putString("privacy_agreed_at", (System.currentTimeMillis() / 1000).toString())
        _agreed.value = true
    }

    fun agreedAt(): Long {
        // Returns 0 when nothing was stored or the stored text is not a number.
        return SecureStore.getString("privacy_agreed_at", "0").toLongOrNull() ?: 0L
    }
}
