/*
 * Backs up local chat sessions to an encrypted file and restores them from one. On export,
 * buildPayload collects every instance and its sessions from ZClawApi plus per-session token/model
 * entries from the "zclaw_config" preferences into one JSON object, which is then UTF-8 encoded,
 * passed through BackupCrypto.encrypt with the password, and written to the chosen Uri. Import
 * runs the same path backwards: read, decrypt, parse, check kind, then restore instances, sessions
 * and preference entries in that order. Both public functions run on Dispatchers.IO.
 */
package com.callerix.ulnvault.data.backup

import android.content.Context
import android.net.Uri
import com.callerix.ulnvault.data.ZClawMessage
import com.callerix.ulnvault.data.ZClawSession
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * 本机 Ulnvault 会话备份/恢复。
 *
 * 读取只认 kind=zclaw_backup。
 */
object BackupManager {

    /**
     * Used only to parse the decrypted text in import; the lenient setting lets slightly relaxed
     * JSON parse instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Preference file shared by export (read) and import (write); keys follow the pattern
     * session_<id>_token_id and session_<id>_model.
     */
    private const val CONFIG_PREFS = "zclaw_config"

    /**
     * Counts of entries actually accepted by import; malformed entries that were skipped are not
     * counted.
     */
    data class ImportResult(
        val instances: Int = 0,
        val sessions: Int = 0,
        val messages: Int = 0,
        val configs: Int = 0,
    )

    /** 收集本机全部会话 + 钥匙串模板，组装备份载荷。 */
    private suspend fun buildPayload(context: Context): JsonObject {
        /**
         * Sessions are fetched per instance below, so a session is exported only if it belongs to
         * an instance listed here.
         */
        val instances = ZClawApi.getInstances()
        val sessionsArr = buildJsonArray {
            for (inst in instances) {
                val sessions = ZClawApi.getSessions(inst.id)
                for (s in sessions) {
                    addJsonObject {
                        // The owning instance id is stored on each session so import can group
                        // sessions back by instance.
                        put("instance_id", inst.id)
                        put("id", s.id)
                        put("title", s.title)
                        put("model_name", s.model_name)
                        put("created_at", s.created_at)
                        putJsonArray("messages") {
                            for (m in s.messages) {
                                addJsonObject {
                                    put("id", m.id)
                                    put("role", m.role)
                                    put("content", m.content)
                                }
                            }
                        }
                    }
                }
            }
        }

        // 钥匙串模板：扫本机 session_*_token_id，存 token_id + model
        val prefs = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
        /**
         * Example: key "session_abc_token_id" gives sid "abc"; the entry is kept only if its token
         * id is above zero and "session_abc_model" also exists, otherwise it is skipped.
         */
        val configs = buildJsonArray {
            prefs.all.keys
                .filter { it.startsWith("session_") && it.endsWith("_token_id") }
                .forEach { key ->
                    val sid = key.removePrefix("session_").removeSuffix("_token_id")
                    // -1 is the default when the key has no stored value, so the check below drops
                    // it.
                    val tokenId = prefs.getLong(key, -1)
                    if (tokenId > 0) {
                        val model = prefs.getString("session_${sid}_model", null) ?: return@forEach
                        addJsonObject {
                            put("session_id", sid)
                            put("token_id", tokenId)
                            put("model", model)
                        }
                    }
                }
        }

        return buildJsonObject {
            put("app", "ulnvault")
            put("kind", "zclaw_backup")
            put("schema", 1)
            // Export time in whole seconds, not milliseconds.
            put("exported_at", System.currentTimeMillis() / 1000)
            put("platform", "android")
            put("app_version", "2.1.0")
            put("instances", buildJsonArray {
                for (inst in instances) {
                    addJsonObject {
                        put("id", inst.id)
                        put("token_id", inst.token_id)
                        put("model_name", inst.model_name)
                        put("created_at", inst.created_at)
                    }
                }
            })
            put("sessions", sessionsArr)
            put("session_configs", configs)
        }
    }

    /**
     * 导出本机全部会话到 [uri]。返回导出的会话数。
     * 无会话时抛出 [BackupFormatException]（不写文件）。
     */
    suspend fun export(context: Context, uri: Uri, password: String): Int = withContext(Dispatchers.IO) {
        // The payload is built before any output is opened, so the empty check below can abort
        // without touching the target file.
        val payload = buildPayload(context)
        val sessions = payload["sessions"] as? JsonArray
        // Return value counts sessions across all instances, e.g. two instances with 3 and 2
        // sessions give 5.
        val count = sessions?.size ?: 0
        if (count == 0) throw BackupFormatException(L("没有可导出的本机会话"))

        val plain = payload.toString().toByteArray(Charsets.UTF_8)
        val wrapped = BackupCrypto.encrypt(plain, password)

        // A null stream from the resolver becomes a BackupFormatException instead of a silent
        // no-op.
        context.contentResolver.openOutputStream(uri)?.use { it.write(wrapped) }
            ?: throw BackupFormatException(L("无法写入目标文件"))
        return@withContext count
    }

    /**
     * 从 [uri] 导入备份到本机。
     */
    suspend fun import(context: Context, uri: Uri, password: String): ImportResult = withContext(Dispatchers.IO) {
        val wrapped = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw BackupFormatException(L("无法读取文件"))
        // Decryption happens before parsing, so a wrong password surfaces from BackupCrypto rather
        // than as a JSON error.
        val plain = BackupCrypto.decrypt(wrapped, password)
        val root = json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject

        // Any file whose kind field is missing or different is rejected before anything is
        // restored.
        if ((root["kind"] as? JsonPrimitive)?.contentOrNull != "zclaw_backup") {
            throw BackupFormatException(L("不是 Ulnvault 本机会话备份"))
        }

        // 实例模板
        val instances = root["instances"] as? JsonArray ?: JsonArray(emptyList())
        var instCount = 0
        for (el in instances) {
            val o = el as? JsonObject ?: continue
            // A missing id skips the entry via continue before the call and before the counter;
            // missing token id and created_at default to 0, missing model name to an empty string.
            ZClawApi.restoreInstance(
                id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: continue,
                tokenId = (o["token_id"] as? JsonPrimitive)?.longOrNull ?: 0,
                modelName = (o["model_name"] as? JsonPrimitive)?.contentOrNull ?: "",
                createdAt = (o["created_at"] as? JsonPrimitive)?.longOrNull ?: 0,
            )
            instCount++
        }

        // 会话 + 消息（nested）
        val sessions = root["sessions"] as? JsonArray ?: JsonArray(emptyList())
        var sesCount = 0
        var msgCount = 0
        val byInstance = mutableMapOf<String, MutableList<ZClawSession>>()
        for (el in sessions) {
            val s = el as? JsonObject ?: continue
            val instanceId = (s["instance_id"] as? JsonPrimitive)?.contentOrNull ?: continue
            val sid = (s["id"] as? JsonPrimitive)?.contentOrNull ?: continue
            // Messages without a role are dropped; a missing message id becomes 0 and missing
            // content an empty string.
            val msgs = (s["messages"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { mEl ->
                val m = mEl as? JsonObject ?: return@mapNotNull null
                ZClawMessage(
                    id = (m["id"] as? JsonPrimitive)?.intOrNull ?: 0,
                    role = (m["role"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                    content = (m["content"] as? JsonPrimitive)?.contentOrNull ?: "",
                )
            }.toMutableList()
            // Groups sessions by owning instance, e.g. sessions for "a", "b", "a" give a map with
            // two entries, so restoreSessions is later called once per instance.
            byInstance.getOrPut(instanceId) { mutableListOf() }.add(
                ZClawSession(
                    id = sid,
                    title = (s["title"] as? JsonPrimitive)?.contentOrNull ?: "",
                    model_name = (s["model_name"] as? JsonPrimitive)?.contentOrNull ?: "",
                    messages = msgs,
                    created_at = (s["created_at"] as? JsonPrimitive)?.longOrNull ?: 0,
                )
            )
            sesCount++
            msgCount += msgs.size
        }
        // Restoration happens only after every session entry has been parsed.
        for ((instanceId, list) in byInstance) {
            ZClawApi.restoreSessions(instanceId, list)
        }

        // 钥匙串模板
        val cfgs = root["session_configs"] as? JsonArray ?: JsonArray(emptyList())
        val prefs = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        var cfgCount = 0
        for (el in cfgs) {
            val c = el as? JsonObject ?: continue
            val sid = (c["session_id"] as? JsonPrimitive)?.contentOrNull ?: continue
            // Unlike export, no positivity check is made here; any entry with all three fields is
            // written as given.
            val tokenId = (c["token_id"] as? JsonPrimitive)?.longOrNull ?: continue
            val model = (c["model"] as? JsonPrimitive)?.contentOrNull ?: continue
            editor.putLong("session_${sid}_token_id", tokenId)
            editor.putString("session_${sid}_model", model)
            cfgCount++
        }
        // All keys go through one editor; apply commits them together to memory and writes to disk
        // in the background.
        editor.apply()

        // Positional order must match the ImportResult constructor: instances, sessions, messages,
        // configs.
        ImportResult(instCount, sesCount, msgCount, cfgCount)
    }
}
