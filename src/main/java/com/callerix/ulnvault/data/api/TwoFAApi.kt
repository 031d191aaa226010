/*
 * Wraps the two-factor authentication endpoints of ApiClient and turns each raw JSON response into
 * plain Kotlin values. Status, setup, enable, disable and backup-code regeneration each make one
 * request. Failures come back as false or empty values together with the server message.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.ui.i18n.L
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object TwoFAApi {

    // ── Status ────────────────────────────────────────────────────────────

    suspend fun getStatus(): Triple<Boolean, Boolean, Int> {
        val resp = ApiClient.getRaw("/api/user/2fa/status")
        // A response with no data object yields the defaults: not enabled, not locked and zero
        // backup codes.
        val d = resp.data ?: return Triple(false, false, 0)
        // A flag is true only when its content is exactly "true", so a missing key, a null or any
        // other text reads as false.
        val enabled = d["enabled"]?.jsonPrimitive?.contentOrNull == "true"
        val locked = d["locked"]?.jsonPrimitive?.contentOrNull == "true"
        // A count that does not parse, such as "5x", falls back to 0.
        val remaining = d["backup_codes_remaining"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
        return Triple(enabled, locked, remaining)
    }

    // ── Setup ─────────────────────────────────────────────────────────────

    data class SetupResult(
        val ok: Boolean,
        val secret: String,
        val qrCodeData: String,
        val backupCodes: List<String>,
        val msg: String
    )

    suspend fun setup(): SetupResult {
        val resp = ApiClient.postRaw("/api/user/2fa/setup", emptyMap())
        /**
         * An empty server message is replaced by the localized fallback from L.
         */
        if (!resp.success) return SetupResult(false, "", "", emptyList(), resp.message.ifEmpty { L("2FA 设置失败") })
        val d = resp.data
        val secret = d?.get("secret")?.jsonPrimitive?.contentOrNull ?: ""
        val qrCodeData = d?.get("qr_code_data")?.jsonPrimitive?.contentOrNull ?: ""
        /**
         * mapNotNull drops null entries, but a non-array value makes jsonArray throw.
         */
        val codes = d?.get("backup_codes")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        // Setup only counts as successful when the server returned a secret
        return SetupResult(secret.isNotEmpty(), secret, qrCodeData, codes, resp.message)
    }

    // ── Enable ────────────────────────────────────────────────────────────

    suspend fun enable(code: String): Pair<Boolean, String> {
        // The code is trimmed so that pasted spaces or newlines are not sent to the server.
        val resp = ApiClient.postRaw("/api/user/2fa/enable", mapOf("code" to code.trim()))
        return Pair(resp.success, resp.message)
    }

    // ── Disable ───────────────────────────────────────────────────────────

    suspend fun disable(code: String): Pair<Boolean, String> {
        val resp = ApiClient.postRaw("/api/user/2fa/disable", mapOf("code" to code.trim()))
        return Pair(resp.success, resp.message)
    }

    // ── Backup codes ──────────────────────────────────────────────────────

    suspend fun regenerateBackupCodes(code: String): Pair<List<String>, String> {
        val resp = ApiClient.postRaw("/api/user/2fa/backup_codes", mapOf("code" to code.trim()))
        if (!resp.success) return Pair(emptyList(), resp.message)
        val codes = resp.data?.get("backup_codes")?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        // On success the message is replaced by an empty string, and a success response without
        // codes still gives an empty list.
        return Pair(codes, "")
    }
}
