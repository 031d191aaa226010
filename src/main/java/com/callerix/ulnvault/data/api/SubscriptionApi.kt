/*
 * Wraps the subscription endpoints: it lists plans, reads the caller's subscriptions and billing
 * preference, creates Epay and Alipay app orders, and queries Alipay order status. getPlans and
 * queryAlipayOrder build and run their own GET requests, call handle401 with the status code, and
 * decode the success/message/data envelope into an ApiResult. The other calls go through
 * ApiClient.getRaw or postRaw and pick fields out of the returned JsonObject. Each of the three
 * readers of /api/subscription/self sends its own request, so calling them together makes separate
 * round trips. Failed responses become empty lists, a default string, null or an error message.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.data.AlipayAppPayResult
import com.callerix.ulnvault.data.AlipayQueryResult
import com.callerix.ulnvault.data.Plan
import com.callerix.ulnvault.data.PlanDTO
import com.callerix.ulnvault.data.Subscription
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * 订阅/充值相关 API 调用层。
 *
 * - [getPlans]：GET /api/subscription/plans
 * - [getSelf]：GET /api/subscription/self
 * - [payEpay]：POST /api/subscription/epay/pay（返回支付跳转 URL）
 */
object SubscriptionApi {

    suspend fun getPlans(): List<Plan> {
        val path = "/api/subscription/plans"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val result: ApiResult<List<PlanDTO>> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            // A body that is not JSON, or is JSON but not an object, gives null here, and the
            // result then rests on the HTTP status alone.
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val ok = response.isSuccessful
                ApiResult(ok, if (!ok) "HTTP ${response.code}" else "", null)
            } else {
                // Only a literal true or false counts. For example, "success": 1 gives null here,
                // so the HTTP status decides instead.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    // If the data does not decode as a plan list, it silently becomes null, and
                    // the caller gets an empty list even when success is true.
                    runCatching { ApiClient.json.decodeFromJsonElement<List<PlanDTO>>(dataElement) }.getOrNull()
                } else {
                    null
                }
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            // The exception message is kept in the result, but getPlans returns only the list, so
            // the caller never sees it.
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        // Both failure and missing data come back as an empty list, so callers cannot tell "no
        // plans" apart from an error.
        return if (result.success) result.data?.map { it.plan } ?: emptyList() else emptyList()
    }


    /**
     * 获取当前订阅信息：取 `/api/subscription/self` 返回中的 `subscriptions` 列表。
     */
    suspend fun getActiveSubscriptions(): List<Subscription> {
        val result = ApiClient.getRaw("/api/subscription/self")
        val data = result.data
        if (!result.success || data == null) return emptyList()

        // A missing subscriptions key, or one that is not an array, gives an empty list. Array
        // items that are not objects are dropped on the next line.
        val arr = data["subscriptions"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }
            .mapNotNull { item -> parseSubscription(item) }
    }

    /** 取第一个当前订阅。 */
    suspend fun getSelf(): Subscription? = getActiveSubscriptions().firstOrNull()

    /**
     * 获取全部订阅记录（`all_subscriptions`）。
     */
    suspend fun getAllSubscriptions(): List<Subscription> {
        val result = ApiClient.getRaw("/api/subscription/self")
        val data = result.data
        if (!result.success || data == null) return emptyList()
        val arr = data["all_subscriptions"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }
            .mapNotNull { item -> parseSubscription(item) }
    }

    /** 获取用户计费偏好，缺省为 subscription_first。 */
    suspend fun getBillingPreference(): String {
        val result = ApiClient.getRaw("/api/subscription/self")
        val data = result.data
        if (!result.success || data == null) return "subscription_first"
        // toString on a JSON string keeps its quotes, so they are stripped here. An empty value
        // falls back to subscription_first.
        return data["billing_preference"]?.toString()?.replace("\"", "")
            .takeUnless { it.isNullOrEmpty() } ?: "subscription_first"
    }

    private fun parseSubscription(item: JsonObject): Subscription {
        // Accepts each entry either wrapped as {"subscription": {...}} or as a flat object.
        val sub = item["subscription"] as? JsonObject ?: item
        // A missing or non-numeric id becomes 0, and so does plan_id below.
        val id = sub["id"]?.toString()?.replace("\"", "")?.toLongOrNull() ?: 0L
        val planId = sub["plan_id"]?.toString()?.replace("\"", "")?.toLongOrNull() ?: 0L
        val status = sub["status"]?.toString()?.replace("\"", "") ?: ""
        // end_time is read as seconds and multiplied by 1000 for Date. A value of 0, a negative
        // value or an unparsable one leaves expires_at null.
        val endTime = sub["end_time"]?.toString()?.replace("\"", "")?.toLongOrNull()
        val endTimeStr = endTime?.takeIf { it > 0 }?.let {
            // Formats with the device's default locale and time zone, so the same end_time can
            // show differently on different devices.
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(it * 1000))
        }
        val amountTotal = sub["amount_total"]?.toString()?.replace("\"", "")?.toLongOrNull() ?: 0L
        val amountUsed = sub["amount_used"]?.toString()?.replace("\"", "")?.toLongOrNull() ?: 0L
        return Subscription(
            id = id,
            plan_id = planId,
            status = status,
            expires_at = endTimeStr,
            amount_total = amountTotal,
            amount_used = amountUsed,
        )
    }

    /**
     * 创建易支付订单，返回 payment url。
     * @param paymentMethod 支付方式 type
     */
    suspend fun payEpay(planId: Long, paymentMethod: String?): Pair<String?, String /* errorMessage */> {
        // payment_method may be null and is passed in the body map unchanged.
        val raw = ApiClient.postRaw(
            "/api/subscription/epay/pay",
            mapOf("plan_id" to planId, "payment_method" to paymentMethod),
        )
        if (!raw.success) {
            return null to (raw.message.ifEmpty { L("创建支付订单失败") })
        }
        val data = raw.data

        // 服务端可能把 url 放在 data.url 中
        run {
            val urlStr = data?.get("url")?.toString()?.replace("\"", "")
            if (!urlStr.isNullOrEmpty()) return urlStr to ""
        }

        // 服务端也可能直接把表单字段平铺在 data 顶层，
        // 这种情况下根据 raw.raw["url"] 拼接一个 GET 跳转 URL。
        val baseUrl = raw.raw?.get("url")?.toString()?.replace("\"", "")
        if (!baseUrl.isNullOrEmpty()) {
            // If baseUrl already has a query, as in "x?a=1", the fields are joined with "&";
            // otherwise "?" is used.
            val sep = if (baseUrl.contains("?")) "&" else "?"
            // Every top-level field of data becomes key=value, with both parts URL-encoded and
            // quotes removed. For example, {pid:1, type:"alipay"} gives "pid=1&type=alipay".
            val query = data?.entries?.joinToString("&") { (k, v) ->
                val key = java.net.URLEncoder.encode(k, "UTF-8")
                val value = java.net.URLEncoder.encode(v.toString().replace("\"", ""), "UTF-8")
                "$key=$value"
            }
            // When data is null or empty, baseUrl is returned on its own.
            val full = if (!query.isNullOrEmpty()) baseUrl + sep + query else baseUrl
            return full to ""
        }

        // This is reached only when neither data.url nor a top-level url is present, even though
        // the request itself succeeded.
        return null to L("创建支付订单失败，请稍后重试")
    }

    /**
     * 创建支付宝 App 支付订单：`/api/subscription/alipay/app/pay`，返回 orderStr 与 tradeNo。
     */
    suspend fun payAlipayApp(planId: Long): Pair<AlipayAppPayResult?, String> {
        val raw = ApiClient.postRaw(
            "/api/subscription/alipay/app/pay",
            mapOf("plan_id" to planId),
        )
        val data = raw.data
        // A success with no data object is treated as a failure, using the server message if it
        // has one.
        if (!raw.success || data == null) {
            return null to (raw.message.ifEmpty { L("创建支付订单失败") })
        }
        // 后端可能返回 order_str / orderStr / orderInfo
        val orderStr = firstNonEmptyField(data, "order_str", "orderStr", "orderInfo")
            ?: return null to L("订单数据异常")
        // tradeNo 可选：服务端可能返回 trade_no / tradeNo
        val tradeNo = firstNonEmptyField(data, "trade_no", "tradeNo") ?: ""
        // trade_no is an empty string when the server sends none. Callers that later query the
        // order need a non-empty value.
        return AlipayAppPayResult(order_str = orderStr, trade_no = tradeNo, plan_id = planId) to ""
    }

    private fun firstNonEmptyField(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            val v = obj[key]?.toString()?.replace("\"", "")
            // A JSON null prints as the text "null", so that value is rejected and the next key is
            // tried.
            if (!v.isNullOrEmpty() && v != "null") return v
        }
        return null
    }

    /**
     * 查询支付宝订单结果：`GET /api/subscription/alipay/query?trade_no=xxx`。
     */
    suspend fun queryAlipayOrder(tradeNo: String): AlipayQueryResult? {
        // tradeNo is URL-encoded, so any reserved characters in it cannot break the query string.
        val path = "/api/subscription/alipay/query?trade_no=" +
            java.net.URLEncoder.encode(tradeNo, "UTF-8")
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val result: ApiResult<AlipayQueryResult> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val ok = response.isSuccessful
                ApiResult(ok, if (!ok) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement<AlipayQueryResult>(dataElement) }.getOrNull()
                } else {
                    null
                }
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        // Returns null both when the request fails and when the data does not decode, so null does
        // not mean the order is unpaid.
        return if (result.success) result.data else null
    }
}
