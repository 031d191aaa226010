/*
 * Sells one-time point packs through Google Play Billing and credits them through the bridge
 * server's IAP endpoints. init builds a single BillingClient, loads the bridge catalog in a
 * coroutine and connects at the same time. A successful setup queries Play prices and replays
 * unfinished purchases. A purchase goes from purchase() to the Play billing flow, then
 * onPurchasesUpdated, handlePurchase and a bridge verify call. A confirmed purchase is consumed
 * and removed from a SharedPreferences pending list; an unconfirmed one is saved there for the
 * next setup. The products, purchasingId and message StateFlows expose the results to the UI.
 */
package com.callerix.ulnvault.data.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.callerix.ulnvault.data.api.ApiClient
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Google Play 充值。
 * 商品以桥站目录为准（/iap/v1/products），价格用 Play 报价。
 * 支付完成后发放到账（/iap/v1/google/verify），失败时留存重试。
 */
object IapManager : PurchasesUpdatedListener {

    /**
     * Path prefix shared by the catalog request and the verify request.
     */
    private const val IAP_PATH = "/iap/v1"
    // 向 Play 查询报价的商品 ID。
    val PRODUCT_IDS = listOf("points_s", "points_m", "points_l")

    /**
     * A displayable product: title and quota come from the bridge catalog, priceText is Play's
     * formatted price or empty, and details is what purchase() hands to the billing flow.
     */
    data class IapProduct(
        val productId: String,
        val title: String,
        val quota: Long,
        val priceText: String,
        val details: ProductDetails?,
    )

    /**
     * Written only by publishProducts.
     */
    private val _products = MutableStateFlow<List<IapProduct>>(emptyList())
    val products: StateFlow<List<IapProduct>> = _products.asStateFlow()
    /**
     * Holds the in-flight product ID; purchase() refuses to start another while it is set. It is
     * cleared on launch failure, on a cancel or error callback, on a non-PURCHASED state, or after
     * verification ends.
     */
    private val _purchasingId = MutableStateFlow<String?>(null)
    val purchasingId: StateFlow<String?> = _purchasingId.asStateFlow()
    /**
     * The latest user-facing notice; clearMessage resets it once the UI has shown it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    fun clearMessage() { _message.value = null }

    private var client: BillingClient? = null
    private var appContext: Context? = null
    // productId -> (title, quota)：来自桥站目录，决定展示与到账点数。
    private var bridgeCatalog: Map<String, Pair<String, Long>> = emptyMap()
    /**
     * Keyed by productId from the last successful Play query; a failed query keeps the previous
     * map.
     */
    private var playDetails: Map<String, ProductDetails> = emptyMap()
    private var playReady = false           // 仅 setup 成功才置 true；purchase() 据此判断
    /**
     * Counts reconnects since the last successful setup, which is the only place it is reset.
     */
    private var reconnectAttempts = 0
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; coroutines run on the main
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private const val PREFS = "iap_pending"
    private const val KEY_PENDING = "pending_purchases"

    /**
     * Returns early once a client exists, so repeat calls are no-ops. The catalog load and the
     * Play query race, and each ends in publishProducts, so products fill in only after both have
     * arrived.
     */
    fun init(context: Context) {
        if (client != null) return
        appContext = context.applicationContext
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
        scope.launch { loadBridgeCatalog(); publishProducts() }
        client?.startConnection(stateListener)
    }

    /** 拉桥站目录 google 通道作为商品真值；拉取失败或为空时用内置目录兜底。 */
    private suspend fun loadBridgeCatalog() {
        // Used when the request fails, when "google" is not an array, or when every entry is
        // dropped.
        val fallback = mapOf(
            "points_s" to (L("微量尝鲜点数") to 500_000L),
            "points_m" to (L("标准算力包") to 2_500_000L),
            "points_l" to (L("高级算力包") to 5_000_000L),
        )
        val raw = ApiClient.getRaw("$IAP_PATH/products")
        val arr = (raw.data?.get("google") as? JsonArray)
        if (!raw.success || arr == null) { bridgeCatalog = fallback; return }
        // Entries without product_id or a numeric quota are dropped, and a missing title gets a
        // default label. For a duplicate product_id, toMap keeps the last entry.
        bridgeCatalog = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = o["product_id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val title = o["title"]?.jsonPrimitive?.content ?: L("算力包")
            val quota = o["quota"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            id to (title to quota)
        }.toMap().ifEmpty { fallback }
    }

    private val stateListener: BillingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                playReady = true
                reconnectAttempts = 0
                queryPlayProducts()
                retryUnfinished()
            } else {
                // setup 失败也刷新一次商品列表
                playReady = false
                publishProducts()
            }
        }
        // After three failed retries no further startConnection is issued, because init returns
        // early while client is set.
        override fun onBillingServiceDisconnected() {
            playReady = false
            // 断开后按次数递增延迟重连（最多 3 次）
            if (reconnectAttempts < 3) {
                reconnectAttempts++
                scope.launch {
                    delay(reconnectAttempts * 1000L)  // 1s, 2s, 3s
                    client?.startConnection(stateListener)
                }
            }
        }
    }

    /** 价格查询失败也重新发布商品列表。 */
    private fun queryPlayProducts() {
        // Needs a connected client; otherwise the Play query is skipped and publishProducts is not
        // called from here.
        val bc = client ?: return
        if (!bc.isReady) return
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            PRODUCT_IDS.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                    .setProductType(BillingClient.ProductType.INAPP).build()
            }
        ).build()
        // publishProducts runs on both success and failure, so a newer bridge catalog still shows
        // against any older Play details.
        bc.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                playDetails = details.associateBy { it.productId }
            }
            publishProducts()
        }
    }

    private fun publishProducts() {
        // Takes the intersection of catalog and Play details, ordered by quota. Example: with the
        // fallback catalog and Play returning only points_l and points_s, the list is points_s
        // (500,000) then points_l (5,000,000).
        _products.value = bridgeCatalog.mapNotNull { (id, meta) ->
            // 仅发布 Play 已返回详情的商品
            val pd = playDetails[id] ?: return@mapNotNull null
            IapProduct(id, meta.first, meta.second,
                priceText = pd.oneTimePurchaseOfferDetails?.formattedPrice ?: "",
                details = pd)
        }.sortedBy { it.quota }
    }

    /** 发起购买（调用前确保 Activity 在前台） */
    fun purchase(activity: Activity, productId: String) {
        // Checks run in this order: Play availability, then product readiness, then the in-flight
        // guard. The first two set a message; the guard returns silently.
        val bc = client
        // GMS 当前不可用时显式提示，而非静默空操作。
        if (bc == null || !playReady || !bc.isReady) {
            _message.value = L("Google Play 暂不可用")
            return
        }
        // 商品未就绪时给出提示，别让用户点了没反应
        val details = _products.value.firstOrNull { it.productId == productId }?.details
        if (details == null) {
            _message.value = L("商品暂不可购买")
            return
        }
        if (_purchasingId.value != null) return  // 防连点：已有购买在途不发下一笔
        _purchasingId.value = productId
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
        ).build()
        // On a non-OK launch the busy flag is released at once, since no purchase callback will
        // follow.
        val r = bc.launchBillingFlow(activity, flow)
        if (r.responseCode != BillingClient.BillingResponseCode.OK) {
            _purchasingId.value = null
            _message.value = LF("无法启动购买(%s)", r.responseCode)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            // Each delivered purchase is handled on its own; purchasingId is cleared inside
            // handlePurchase.
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> _purchasingId.value = null
            else -> {
                _purchasingId.value = null
                _message.value = LF("购买未完成(%s)", result.responseCode)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // A purchase that is not yet PURCHASED (for example PENDING) is neither verified nor
        // stored; it only frees the busy flag.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            _purchasingId.value = null
            return
        }
        scope.launch {
            // Verify runs before consume, so the token is consumed only after the bridge has
            // confirmed credit.
            val added = verifyWithBridge(purchase)
            if (added != null) {
                // 已上账：consume 让同档可复购
                consume(purchase)
                removePending(purchase)
                _message.value = if (added > 0)
                    // %,d groups digits in the default locale, for example 2500000 becomes
                    // 2,500,000; a quota of 0 shows the plain success text.
                    String.format(L("充值成功，%,d 算力点已到账"), added)
                else L("充值成功")
            } else {
                // 钱已扣但未确认到账：留存，下次启动重试
                savePending(purchase)
                _message.value = L("支付成功，算力点发放确认中，将在下次启动时自动补发")
            }
            _purchasingId.value = null
        }
    }

    /** POST verify；失败返回 null（到账不确定→留存重试），成功返回到账点数（缺省为 0）。 */
    private suspend fun verifyWithBridge(purchase: Purchase): Long? {
        // A purchase with no product ID counts as unconfirmed and is saved as pending.
        val productId = purchase.products.firstOrNull() ?: return null
        val raw = ApiClient.postRaw(
            "$IAP_PATH/google/verify",
            mapOf("product_id" to productId, "purchase_token" to purchase.purchaseToken),
        )
        if (!raw.success) return null
        // A successful call without quota_added returns 0, which still counts as credited.
        return raw.data?.get("quota_added")?.jsonPrimitive?.longOrNull ?: 0
    }

    private fun consume(purchase: Purchase) {
        val bc = client ?: return
        // The consume result is ignored; the pending entry is removed whatever the outcome.
        bc.consumeAsync(
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        ) { _, _ -> }
    }

    /** 启动时重发未完成 verify + 主动拉一次 queryPurchases 兜底漏回调 */
    private fun retryUnfinished() {
        // Runs after each successful setup. Stored entries are rebuilt and verified again, then
        // Play's owned in-app purchases are queried to catch any that never reached
        // onPurchasesUpdated.
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unparseable stored text yields null and skips the replay, but the Play query still runs.
        val arr = runCatching { org.json.JSONArray(prefs.getString(KEY_PENDING, "[]") ?: "[]") }.getOrNull()
        arr?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val json = o.optString("json")
                val sig = o.optString("signature")
                if (json.isEmpty()) continue
                // Entries whose JSON the Purchase constructor rejects are skipped.
                runCatching { Purchase(json, sig) }.getOrNull()?.let { handlePurchase(it) }
            }
        }
        client?.takeIf { it.isReady }?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { res, purchases ->
            if (res.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { handlePurchase(it) }
            }
        }
    }

    /**
     * Stores originalJson and signature so that Purchase(json, signature) can rebuild the purchase
     * later.
     */
    private fun savePending(purchase: Purchase) {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = runCatching { org.json.JSONArray(prefs.getString(KEY_PENDING, "[]") ?: "[]") }.getOrNull()
            ?: org.json.JSONArray()
        // 幂等：同一 token 不重复留存
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val existing = runCatching { Purchase(o.optString("json"), o.optString("signature")) }
                .getOrNull() ?: continue
            if (existing.purchaseToken == purchase.purchaseToken) return
        }
        arr.put(org.json.JSONObject()
            .put("json", purchase.originalJson)
            .put("signature", purchase.signature))
        // apply() writes asynchronously, and the in-memory preferences update at once.
        prefs.edit().putString(KEY_PENDING, arr.toString()).apply()
    }

    private fun removePending(purchase: Purchase) {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If the stored list cannot be parsed, nothing is rewritten.
        val arr = runCatching { org.json.JSONArray(prefs.getString(KEY_PENDING, "[]") ?: "[]") }.getOrNull() ?: return
        val kept = org.json.JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // An entry that cannot be parsed gives a null token, which never equals a real token,
            // so it is kept.
            val token = runCatching { Purchase(o.optString("json"), o.optString("signature")).purchaseToken }.getOrNull()
            if (token != purchase.purchaseToken) kept.put(o)
        }
        prefs.edit().putString(KEY_PENDING, kept.toString()).apply()
    }
}
