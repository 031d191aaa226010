/*
 * Fetches /api/status through ApiClient, turns the response envelope into an
 * ApiResult<ServerStatus>, and on success stores the status and a WeChat app id in process-wide
 * volatile fields. Any failure, whether thrown or reported by the server, leaves both fields as
 * they were, so wechatAppId keeps its built-in default. WeChatSdk.init reads wechatAppId only
 * once, so this refresh has to finish before that first init for the fetched id to take effect.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.data.ServerStatus
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object WeChatConfig {

    @Volatile
    var wechatAppId: String = "YOUR_WECHAT_APP_ID"

    @Volatile
    var serverStatus: ServerStatus? = null

    suspend fun refreshAppId() {
        try {
            val path = "/api/status"
            val result: ApiResult<ServerStatus> = try {
                val builder = ApiClient.newRequestBuilder(path)
                builder.get()
                val response = ApiClient.execute(builder.build())
                val text = response.body?.string() ?: ""
                ApiClient.handle401(path, response.code)
                val obj = runCatching {
                    ApiClient.json.parseToJsonElement(text) as? JsonObject
                }.getOrNull()
                if (obj == null) {
                    // 响应体不是 JSON 对象时仅依据 HTTP 状态判断
                    val successful = response.isSuccessful
                    ApiResult(successful, if (!successful) "HTTP ${response.code}" else "", null)
                } else {
                    // Success is read strictly from a "true" or "false" string; a missing field or
                    // any other value, such as "yes", falls back to the HTTP status.
                    val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                        ?: response.isSuccessful
                    val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                    val dataElement = obj["data"]
                    // If data fails to decode, it becomes null, so a successful reply without
                    // usable data changes nothing below.
                    val data = if (dataElement != null && dataElement !is JsonNull) {
                        runCatching {
                            ApiClient.json.decodeFromJsonElement(ServerStatus.serializer(), dataElement)
                        }.getOrNull()
                    } else {
                        null
                    }
                    ApiResult(success, message, data)
                }
            } catch (e: Exception) {
                // Exceptions also end up here, including jsonPrimitive throwing when a field is an
                // object or array.
                ApiResult(false, e.message ?: L("网络错误"), null)
            }
            val status = result.data
            if (result.success && status != null) {
                // The status is stored even when both client ids turn out empty.
                serverStatus = status
                val mobileAppId = status.wechat_web_mobile_client_id
                val webAppId = status.wechat_web_client_id
                // The mobile id wins; with mobile "" and web "wx1" the result is "wx1", and if
                // both are empty the previous id stays.
                val id = if (mobileAppId.isNotEmpty()) mobileAppId else webAppId
                if (id.isNotEmpty()) {
                    wechatAppId = id
                }
            }
        } catch (_: Throwable) {
            // 服务器不可用时保留硬编码 AppID 作为兜底
        }
    }
}
