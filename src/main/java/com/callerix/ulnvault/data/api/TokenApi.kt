/*
 * Wraps the server's token endpoints (list, create, fetch plain key, delete, change status) and a
 * model-list query as suspend calls that return plain values. list, create, getKey and delete
 * share one flow: build the request with ApiClient.newRequestBuilder, run it with
 * ApiClient.execute, pass the status to ApiClient.handle401, then fold the body into an ApiResult.
 * A body that is not a JSON object is judged by HTTP status alone. Callers only get a list,
 * Boolean or key string, never ApiResult's message. listModels skips that flow and calls
 * ApiClient.client on Dispatchers.IO with the given key as bearer token.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.PageResult
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.TokenKeyResult
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** API Token：列出 / 创建 / 删除 / 取明文 key */
object TokenApi {

    /**
     * Returns the page's items only when the call succeeded and "data" decoded; a network error,
     * success=false or undecodable data all give an empty list, so callers cannot tell "no tokens"
     * from a failure.
     */
    suspend fun list(): List<Token> {
        val path = "/api/token/"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val result: ApiResult<PageResult<Token>> = try {
            val response: Response = ApiClient.execute(builder.build())
            // A missing body becomes "", which fails parsing below and drops into the status-only
            // branch.
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            // 非 JSON 对象的响应只按 HTTP 状态判断
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val successful = response.isSuccessful
                ApiResult(successful, if (!successful) "HTTP ${response.code}" else "", null)
            } else {
                // toBooleanStrictOrNull accepts only the exact text "true" or "false"; any other
                // value, or a missing field, falls back to the HTTP status, e.g. {"success":"yes"}
                // on a 200 counts as success.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                // Data is decoded only when present and not JSON null; a decode failure is
                // swallowed as null, so success=true with a malformed page still ends in an empty
                // list.
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching {
                        ApiClient.json.decodeFromJsonElement(PageResult.serializer(Token.serializer()), dataElement)
                    }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            // Any exception from execute, the body read or handle401 becomes a failed result,
            // using the exception message or the localized fallback text.
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        val data = result.data
        return if (result.success && data != null) data.items else emptyList()
    }

    /** 自动创建一个无限额度的 Token */
    suspend fun create(name: String): Boolean {
        // Sent as shown, matching the doc comment's unlimited-quota token; the name is the only
        // caller-supplied field.
        val body = mapOf(
            "name" to name,
            "expired_time" to -1,
            "remain_quota" to 0,
            "unlimited_quota" to true
        )
        val path = "/api/token/"
        val builder = ApiClient.newRequestBuilder(path)
        // If serializeBody yields null, a bare "{}" body is posted instead.
        builder.method("POST", (ApiClient.serializeBody(body) ?: "{}").toRequestBody(ApiClient.JSON_TYPE))
        val result: ApiResult<Token> = try {
            val response: Response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val successful = response.isSuccessful
                ApiResult(successful, if (!successful) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement(Token.serializer(), dataElement) }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        // Only the success flag reaches the caller; the decoded Token is dropped.
        return result.success
    }

    /**
     * Fetches the plain key for token id with a POST; returns null on any failure and also when
     * the server sends an empty key.
     */
    suspend fun getKey(id: Long): String? {
        val path = "/api/token/$id/key"
        val builder = ApiClient.newRequestBuilder(path)
        // The request carries no fields: serializeBody(null), or "{}" when that gives null.
        builder.method("POST", (ApiClient.serializeBody(null) ?: "{}").toRequestBody(ApiClient.JSON_TYPE))
        val result: ApiResult<TokenKeyResult> = try {
            val response: Response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val successful = response.isSuccessful
                ApiResult(successful, if (!successful) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching {
                        ApiClient.json.decodeFromJsonElement(TokenKeyResult.serializer(), dataElement)
                    }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        val data = result.data
        // Example: success=true with {"key":""} gives null, while {"key":"abc"} gives "abc".
        return if (result.success && data != null) data.key.takeIf { it.isNotEmpty() } else null
    }

    /**
     * Result depends only on the success flag; whatever "data" holds is never used.
     */
    suspend fun delete(id: Long): Boolean {
        val path = "/api/token/$id"
        val builder = ApiClient.newRequestBuilder(path)
        builder.delete()
        val result: ApiResult<Any> = try {
            val response: Response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val successful = response.isSuccessful
                ApiResult(successful, if (!successful) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement<Any>(dataElement) }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        return result.success
    }

    /** 启用（1）或禁用（2）一个 Token */
    suspend fun setStatus(id: Long, status: Int): Boolean =
        ApiClient.put<Any>("/api/token/?status_only=true", mapOf("id" to id, "status" to status)).success

    /** 用一个已有 Key 去拉取官方 AI 站的可用模型列表（OpenAI 兼容 /v1/models） */
    suspend fun listModels(apiKey: String): List<String> = withContext(Dispatchers.IO) {
        try {
            // Built directly rather than through newRequestBuilder, so only the bearer key and
            // Accept header are sent.
            val request = okhttp3.Request.Builder()
                .url("${Constants.BASE_URL}/v1/models")
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "application/json")
                .build()
            // use closes the response on every path, including the early returns inside.
            ApiClient.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                // jsonObject throws when the body is not a JSON object; the catch below turns that
                // into an empty list.
                val root = ApiClient.json.parseToJsonElement(resp.body?.string() ?: "").jsonObject
                val data = root["data"]?.jsonArray ?: return@withContext emptyList()
                // Entries without a string "id" are skipped; duplicates are removed and the rest
                // sorted, e.g. ids b, a, b become [a, b].
                data.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }
                    .distinct().sorted()
            }
        } catch (_: Exception) {
            // Network, parse and shape errors all collapse to an empty list, the same result as a
            // non-2xx reply.
            emptyList()
        }
    }
}
