/*
 * Wraps the wallet and top-up endpoints: it reads top-up settings, the user's top-up history and
 * Alipay order status, creates Alipay and EPay orders, asks the server about an amount and redeems
 * codes. The three GET methods repeat one pipeline: build a request with ApiClient, execute it,
 * read the body, call handle401, parse a JSON object, take success from its "success" field or
 * else the HTTP status, then decode "data" with a typed serializer. The POST methods go through
 * ApiClient.postRaw and read its success, message, data and raw fields. Pair-returning methods
 * hold an empty error string on success.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.data.AlipayTopUpResult
import com.callerix.ulnvault.data.PageResult
import com.callerix.ulnvault.data.TopUpInfo
import com.callerix.ulnvault.data.TopUpQueryResult
import com.callerix.ulnvault.data.TopUpRecord
import com.callerix.ulnvault.ui.i18n.L
import java.net.URLEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object WalletApi {

    /**
     * Network errors, a reported failure and missing or undecodable data all end as null, and the
     * message is dropped.
     */
    suspend fun getTopUpInfo(): TopUpInfo? {
        val path = "/api/user/topup/info"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val r: ApiResult<TopUpInfo> = try {
            val response = ApiClient.execute(builder.build())
            // The body is read before handle401 runs, so it is consumed whatever the status code.
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            // A body that is not JSON, or is a JSON array or scalar, gives null here instead of
            // throwing. Success then rests only on the HTTP status.
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val successful = response.isSuccessful
                ApiResult(successful, if (!successful) "HTTP ${response.code}" else "", null)
            } else {
                // Only the exact text "true" or "false" counts. A value such as 1 or "yes" falls
                // back to the HTTP status. An object or array in "success" makes jsonPrimitive
                // throw, which the catch below turns into a failure.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                // If decoding fails, data is null while success can stay true, so the caller still
                // gets null.
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching {
                        ApiClient.json.decodeFromJsonElement(TopUpInfo.serializer(), dataElement)
                    }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            // Any exception from execute, body reading, handle401 or field access becomes a failed
            // result carrying the exception's message.
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        return if (r.success) r.data else null
    }

    suspend fun getTopUps(page: Int = 1, pageSize: Int = 20): List<TopUpRecord> {
        // The values go into the query unchanged; page=2 with the default size gives
        // p=2&page_size=20.
        val path = "/api/user/topup/self?p=$page&page_size=$pageSize"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val r: ApiResult<PageResult<TopUpRecord>> = try {
            val response = ApiClient.execute(builder.build())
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
                        ApiClient.json.decodeFromJsonElement(
                            PageResult.serializer(TopUpRecord.serializer()),
                            dataElement
                        )
                    }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        // Only the page's items are returned. A failure and a page with no items both give an
        // empty list.
        return if (r.success) r.data?.items ?: emptyList() else emptyList()
    }

    suspend fun payAlipayApp(amount: Long): Pair<AlipayTopUpResult?, String> {
        val body = mapOf("amount" to amount)
        val r = ApiClient.postRaw("/api/user/topup/alipay/app/pay", body)
        val d = r.data
        // The order is rejected when the call failed or data is absent, falling back to a fixed
        // message if the server gave none.
        if (!r.success || d == null) return Pair(null, r.message.ifEmpty { L("创建支付订单失败") })
        // 依次尝试各个键，返回第一个非空且不为 "null" 的值
        fun field(vararg keys: String): String? {
            for (k in keys) {
                // toString on a JSON string keeps its quotes, so every double quote is stripped.
                // JSON null becomes the text "null", which the next line rejects.
                val v = d[k]?.toString()?.replace("\"", "")
                if (!v.isNullOrEmpty() && v != "null") return v
            }
            return null
        }
        // The order string is required, while the trade number may be missing and becomes "".
        val orderStr = field("order_str", "orderStr") ?: return Pair(null, L("订单数据异常"))
        val tradeNo = field("trade_no", "tradeNo") ?: ""
        // For example, "12.5" gives 12.5 and anything unparsable gives 0.0. A missing or bad
        // amount falls back to the requested one.
        val cny = field("cny_amount")?.toDoubleOrNull() ?: 0.0
        val amt = field("amount")?.toLongOrNull() ?: amount
        return Pair(AlipayTopUpResult(orderStr, tradeNo, amt, cny), "")
    }

    /** EPay：POST user/pay，返回 data.url（缺失时取顶层 url）。 */
    suspend fun payEpay(amount: Long, method: String): Pair<String?, String> {
        val body = mapOf("amount" to amount, "payment_method" to method)
        val r = ApiClient.postRaw("/api/user/pay", body)
        // Unlike the Alipay path, a success with null data still goes on to look for a top-level
        // url.
        if (!r.success) return Pair(null, r.message.ifEmpty { L("创建支付订单失败") })
        val d = r.data
        val url = d?.get("url")?.toString()?.replace("\"", "") ?: r.raw?.get("url")?.toString()?.replace("\"", "")
        if (url.isNullOrEmpty()) return Pair(null, L("订单数据异常"))
        return Pair(url, "")
    }

    /** POST user/amount，body { amount } → 返回 data 字段内容。 */
    suspend fun queryPayAmount(amount: Long): String? {
        val body = mapOf("amount" to amount)
        val r = ApiClient.postRaw("/api/user/amount", body)
        if (!r.success) return null
        // A JSON null in data gives null through contentOrNull.
        return r.raw?.get("data")?.jsonPrimitive?.contentOrNull
    }

    // 支付宝充值状态查询：单次查询，返回当前结果。
    suspend fun queryAlipayTopUp(tradeNo: String): TopUpQueryResult? {
        // The trade number is URL-encoded so characters such as & cannot split the query. A space
        // becomes +.
        val enc = URLEncoder.encode(tradeNo, "UTF-8")
        val path = "/api/user/topup/alipay/query?trade_no=$enc"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val r: ApiResult<TopUpQueryResult> = try {
            val response = ApiClient.execute(builder.build())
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
                        ApiClient.json.decodeFromJsonElement(TopUpQueryResult.serializer(), dataElement)
                    }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        // Returns null on any failure, so a null result does not tell a pending order from an
        // error.
        return if (r.success) r.data else null
    }

    // 兑换码充值： POST /api/user/topup { key }
    // 返回 (增加的 quota 单位, errorMessage). 成功时 errorMessage 空字符串.
    suspend fun redeemCode(key: String): Pair<Long?, String> {
        // The code is trimmed before sending, so " ABC " is sent as "ABC".
        val body = mapOf("key" to key.trim())
        val r = ApiClient.postRaw("/api/user/topup", body)
        if (!r.success) return Pair(null, r.message.ifEmpty { L("兑换失败，请检查兑换码是否有效") })
        // data 为增加的 quota（可能是字符串或数字）
        val raw = r.raw?.get("data")
        // "500" and 500 both give 500. A JSON null is a JsonPrimitive with null content, so it
        // gives 0, as does a missing or non-numeric value.
        val added = when {
            raw == null -> 0L
            raw is JsonPrimitive ->
                raw.contentOrNull?.toLongOrNull() ?: 0L
            else -> raw.toString().replace("\"", "").toLongOrNull() ?: 0L
        }
        // On success the added amount is never null, though it can be 0.
        return Pair(added, "")
    }
}
