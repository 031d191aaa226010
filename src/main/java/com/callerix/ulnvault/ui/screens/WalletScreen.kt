/*
 * Shows the user's wallet: point balance, subscription status, billing order, top-up options,
 * redeem codes and recent top-up records. WalletScreen holds all values as remembered Compose
 * state, and the top-level helpers get setter lambdas so they can write into it. refresh fetches
 * every value in sequence and is called on first load, on pull-to-refresh, after a redeemed code
 * and after a credited native Alipay payment. Picking an amount triggers a server price quote.
 * Payment goes either through the native Alipay flow (create order, run the SDK, poll for credit,
 * reload) or through a web page opened in the browser.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.Plan
import com.callerix.ulnvault.data.Subscription
import com.callerix.ulnvault.data.TopUpInfo
import com.callerix.ulnvault.data.TopUpRecord
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.api.SubscriptionApi
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.data.api.WalletApi
import com.callerix.ulnvault.pay.AlipayHelper
import com.callerix.ulnvault.ui.components.PrimaryButton
import com.callerix.ulnvault.ui.components.StatusBadge
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws the wallet screen and owns its state; onBack is called by the top bar's back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(onBack: () -> Unit) {
    val theme = currentTheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null when the composition's context is not a ComponentActivity; payAlipayNative then
    // only shows a toast and returns.
    val activity = context as? ComponentActivity

    var user by remember { mutableStateOf<UserSelf?>(null) }
    var subscription by remember { mutableStateOf<Subscription?>(null) }
    var plans by remember { mutableStateOf(listOf<Plan>()) }
    var topUpInfo by remember { mutableStateOf<TopUpInfo?>(null) }
    var records by remember { mutableStateOf(listOf<TopUpRecord>()) }
    // Matches the else branch of billingPrefText, so before the first load the subscription-first
    // label is shown.
    var billingPref by remember { mutableStateOf("subscription_first") }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }

    // The chosen top-up amount in server units; null hides the price row and disables every pay
    // button.
    var selectedAmount by remember { mutableStateOf<Long?>(null) }
    // The server's price quote for selectedAmount; null while it is pending, which the price row
    // shows as an ellipsis.
    var payAmountText by remember { mutableStateOf<String?>(null) }
    var paying by remember { mutableStateOf(false) }
    var redeemKey by remember { mutableStateOf("") }
    var redeeming by remember { mutableStateOf(false) }
    var redeemErr by remember { mutableStateOf<String?>(null) }

    // The wallet's data, loaded into this screen's state.
    suspend fun reload() = refresh(
        setUser = { user = it },
        setSub = { subscription = it },
        setPlans = { plans = it },
        setTopUp = { topUpInfo = it },
        setRecords = { records = it },
        setBilling = { billingPref = it },
        setLoading = { loading = it }
    )

    // This is the initial load. If any call inside refresh throws, the later calls are skipped.
    LaunchedEffect(Unit) {
        try {
            reload()
        } catch (_: Exception) {
            // A failed first load still clears the spinner; what did load stays shown.
            loading = false
        }
    }

    // Keyed on selectedAmount, so each new pick cancels the previous block's coroutine and starts
    // a new quote.
    LaunchedEffect(selectedAmount) {
        val amt = selectedAmount
        if (amt == null) { payAmountText = null; return@LaunchedEffect }
        // Clears the old quote first, so the previous amount's price is not shown while the new
        // query runs.
        payAmountText = null
        payAmountText = WalletApi.queryPayAmount(amt)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L("钱包"), color = theme.cText, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"), tint = theme.cText)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = theme.cSurface)
            )
        },
        containerColor = theme.cBackground
    ) { padding ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = theme.cPrimary)
            }
            // Leaves the Scaffold content early, so nothing below draws until refresh sets loading
            // to false; pull-to-refresh never sets it back to true, so the content stays visible
            // during later reloads.
            return@Scaffold
        }

        // A pull on the content reloads it as the first load does; a failed reload keeps what is shown.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                scope.launch {
                    runCatching { reload() }
                    // Runs once reload has returned or thrown, so the refresh indicator always
                    // stops.
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 余额卡
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(theme.cSurface)
                        .padding(20.dp)
                ) {
                    Text(L("钱包余额"), color = theme.cTextSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        // A null user, before load or after a failed call, shows a balance of 0.
                        Text(
                            Constants.formatPoints(user?.quota ?: 0),
                            color = theme.cPrimary,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(L("算力点"), color = theme.cTextSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 5.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L("已订阅套餐"), color = theme.cTextMuted, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        val sub = subscription
                        // Only the status string "active" counts as subscribed; any other status
                        // or a null subscription shows the not-subscribed label.
                        if (sub != null && sub.status == "active") {
                            // Finds the plan's localized title by id; if the plan list lacks
                            // sub.plan_id, a numbered label is built from the id instead.
                            val planTitle = plans.firstOrNull { it.id == sub.plan_id }?.titleL10n ?: LF("套餐 #%s", sub.plan_id)
                            StatusBadge(planTitle, theme.cSuccess)
                        } else {
                            Text(L("未订阅"), color = theme.cTextMuted, fontSize = 12.sp)
                        }
                    }
                    // Repeats the active check so the remaining-points row appears only for an
                    // active subscription.
                    if (subscription != null && subscription?.status == "active") {
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(L("套餐剩余算力点"), color = theme.cTextMuted, fontSize = 12.sp)
                            Spacer(Modifier.weight(1f))
                            // The !! is needed because a by-delegated state var cannot be
                            // smart-cast; the check above has already ruled out null here.
                            val rem = if (subscription!!.unlimited) L("不限")
                            else Constants.formatPoints(subscription!!.pointsRemaining)
                            Text(rem, color = theme.cText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L("算力点消耗顺序"), color = theme.cTextMuted, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(billingPrefText(billingPref), color = theme.cText, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }

                // 充值
                val amts = topUpInfo?.amount_options ?: emptyList()
                // The whole top-up block, including the pay buttons and the no-online-top-up
                // notice, appears only when the server returned amount options.
                if (amts.isNotEmpty()) {
                    Text(L("充值算力点"), color = theme.cText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Splits the options into two columns by index parity, for example
                            // [10, 20, 50, 100, 200] gives 10, 50, 200 on the left and 20, 100 on
                            // the right.
                            amts.filterIndexed { i, _ -> i % 2 == 0 }.forEach { amt ->
                                AmountOption(
                                    amount = amt,
                                    selected = selectedAmount == amt,
                                    primary = theme.cPrimary,
                                    surface = theme.cSurface,
                                    textColor = theme.cText,
                                    textSecondary = theme.cTextSecondary,
                                    onClick = { selectedAmount = amt }
                                )
                            }
                        }
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            amts.filterIndexed { i, _ -> i % 2 == 1 }.forEach { amt ->
                                AmountOption(
                                    amount = amt,
                                    selected = selectedAmount == amt,
                                    primary = theme.cPrimary,
                                    surface = theme.cSurface,
                                    textColor = theme.cText,
                                    textSecondary = theme.cTextSecondary,
                                    onClick = { selectedAmount = amt }
                                )
                            }
                        }
                    }
                    // The price row appears as soon as an amount is picked, even before the quote
                    // arrives.
                    if (selectedAmount != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(theme.cSurface).padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(L("实付金额"), color = theme.cTextSecondary, fontSize = 13.sp)
                            Spacer(Modifier.weight(1f))
                            // Adds a yuan sign to the quoted string and shows an ellipsis while
                            // the quote is null.
                            Text(payAmountText?.let { "¥$it" } ?: "…", color = theme.cText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }

                    val alipayEnabled = topUpInfo?.enable_alipay_app == true
                    val onlineEnabled = topUpInfo?.enable_online_topup == true
                    val methods = topUpInfo?.pay_methods ?: emptyList()
                    // Keeps a method unless its disabled field equals the string "true"; any other
                    // value leaves it enabled.
                    val enabledMethods = methods.filter { it.disabled != "true" }

                    // The native Alipay button works only with a selected amount; it passes every
                    // screen setter so a credited payment can reload the whole screen.
                    if (alipayEnabled) {
                        PrimaryButton(
                            text = if (paying) L("处理中…") else L("支付宝支付"),
                            onClick = {
                                selectedAmount?.let { amt ->
                                    payAlipayNative(activity, scope, context, amt,
                                        setPaying = { paying = it },
                                        setUser = { user = it },
                                        setSub = { subscription = it },
                                        setPlans = { plans = it },
                                        setTopUp = { topUpInfo = it },
                                        setRecords = { records = it },
                                        setBilling = { billingPref = it },
                                        setLoading = { loading = it })
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = selectedAmount != null && !paying,
                            loading = paying
                        )
                    }
                    if (onlineEnabled) {
                        for (m in enabledMethods) {
                            // When native Alipay is on, the web method of type "alipay" is skipped
                            // so Alipay is offered only once.
                            if (m.type == "alipay" && alipayEnabled) continue
                            // One button per enabled web method; they all share the single paying
                            // flag, so one payment in progress disables every pay button.
                            PrimaryButton(
                                text = if (paying) L("处理中…") else LF("通过 %s 支付（网页）", m.name),
                                onClick = {
                                    selectedAmount?.let { amt -> payEpayH5(scope, { paying = it }, context, amt, m.type) }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = selectedAmount != null && !paying,
                                loading = paying
                            )
                        }
                    }
                    // Shown only when neither native Alipay nor web top-up is switched on by the
                    // server.
                    if (!alipayEnabled && !onlineEnabled) {
                        Text(L("暂未开放在线充值，请稍后再试"), color = theme.cTextMuted, fontSize = 13.sp)
                    }
                }

                // 兑换码
                Spacer(Modifier.height(8.dp))
                Text(L("兑换码"), color = theme.cText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(theme.cSurface)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = redeemKey,
                        onValueChange = { redeemKey = it.trim(); redeemErr = null },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(L("请输入兑换码"), color = theme.cTextMuted, fontSize = 13.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = theme.cText,
                            unfocusedTextColor = theme.cText,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = theme.cPrimary,
                            focusedBorderColor = theme.cPrimary,
                            unfocusedBorderColor = theme.cBorder
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    // The blank check repeats the enabled condition and sets the error text if the
                    // click gets through anyway.
                    TextButton(
                        onClick = {
                            if (redeemKey.isBlank()) { redeemErr = L("请输入兑换码"); return@TextButton }
                            redeeming = true; redeemErr = null
                            scope.launch {
                                // The finally block resets redeeming on success and on failure, so
                                // the button comes back either way.
                                try {
                                    // A null added amount means the server refused; throwing the
                                    // server's message sends it to the catch, which shows it under
                                    // the field.
                                    val (added, err) = WalletApi.redeemCode(redeemKey)
                                    if (added == null) throw Exception(err)
                                    val res = LF("兑换成功！已到账 %s 算力点", Constants.formatPoints(added))
                                    // The key is cleared and the data reloaded before the toast;
                                    // if reload throws, its message becomes redeemErr and the
                                    // toast is skipped, while the key stays cleared.
                                    redeemKey = ""
                                    reload()
                                    toast(context, res)
                                } catch (t: Throwable) { redeemErr = t.message } finally { redeeming = false }
                            }
                        },
                        enabled = !redeeming && redeemKey.isNotBlank()
                    ) {
                        Text(
                            if (redeeming) L("处理中…") else L("兑换"),
                            color = if (!redeeming && redeemKey.isNotBlank()) theme.cPrimary else theme.cTextMuted,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                // The error line only appears while redeemErr is non-null; typing or a new attempt
                // clears it.
                redeemErr?.let { Spacer(Modifier.height(4.dp)); Text(it, color = theme.cError, fontSize = 12.sp) }

                // 充值记录
                if (records.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(L("充值记录"), color = theme.cText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Shows at most the first 20 records in the order the server returned them.
                    for (r in records.take(20)) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(theme.cSurface)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(LF("%s 算力点", Constants.formatPoints(r.points)), color = theme.cText, fontSize = 14.sp)
                                Spacer(Modifier.height(2.dp))
                                // Uses the completion time when it is positive and the creation
                                // time otherwise, so a pending record with complete_time 0 shows
                                // when it was created.
                                val t = r.complete_time.takeIf { it > 0 } ?: r.create_time
                                Text(topupTimeText(t), color = theme.cTextMuted, fontSize = 11.sp)
                            }
                            // Unknown status strings are shown as they are rather than translated.
                            val statusLabel = when (r.status) {
                                "success" -> L("已到账")
                                "pending" -> L("待支付")
                                "expired" -> L("已过期")
                                "failed" -> L("失败")
                                else -> r.status
                            }
                            // Any status other than success or pending, including expired, failed
                            // and unknown values, gets the error color.
                            val statusColor = when (r.status) {
                                "success" -> theme.cSuccess
                                "pending" -> theme.cTextMuted
                                else -> theme.cError
                            }
                            StatusBadge(statusLabel, statusColor)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * One tappable tile in the amount grid; the caller owns the selection and passes it in through
 * selected and onClick.
 */
@Composable
private fun AmountOption(
    amount: Long,
    selected: Boolean,
    primary: Color,
    surface: Color,
    textColor: Color,
    textSecondary: Color,
    onClick: () -> Unit
) {
    // Each amount unit is worth 500000 points
    val points = amount * 500000L
    // A selected tile gets a 2 dp border in the full primary color, and an unselected one gets 1
    // dp at 12% alpha.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) primary else primary.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Shows points, not the raw amount: an amount of 20 becomes 10,000,000 before formatPoints
        // formats it.
        Text(
            Constants.formatPoints(points),
            color = if (selected) primary else textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(L("算力点"), color = textSecondary, fontSize = 11.sp)
    }
}

/**
 * Takes seconds since the epoch, multiplies by 1000 for Date's milliseconds and formats in the
 * device's default locale and time zone; zero or negative input gives an empty string.
 */
private fun topupTimeText(ts: Long): String {
    if (ts <= 0) return ""
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return fmt.format(Date(ts * 1000))
}

/**
 * Three stored keys get their own labels; "subscription_first" and any unrecognized value fall to
 * the else label.
 */
private fun billingPrefText(p: String): String = when (p) {
    "subscription_only" -> L("仅套餐（不用钱包）")
    "wallet_first" -> L("钱包优先，不足时用套餐")
    "wallet_only" -> L("仅钱包（不用套餐）")
    else -> L("套餐优先，用完再扣钱包")
}

/**
 * Accepts a null message, since the server error strings passed in from the payment helpers may be
 * null.
 */
private fun toast(context: Context, msg: String?) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Fetches the six values one after another and writes each through its setter as soon as it
 * arrives, so earlier results are visible even if a later call throws. setLoading(false) runs only
 * after all six calls have returned.
 */
private suspend fun refresh(
    setUser: (UserSelf?) -> Unit,
    setSub: (Subscription?) -> Unit,
    setPlans: (List<Plan>) -> Unit,
    setTopUp: (TopUpInfo?) -> Unit,
    setRecords: (List<TopUpRecord>) -> Unit,
    setBilling: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    setUser(UserApi.getSelf())
    setSub(SubscriptionApi.getSelf())
    setPlans(SubscriptionApi.getPlans())
    setTopUp(WalletApi.getTopUpInfo())
    setRecords(WalletApi.getTopUps())
    setBilling(SubscriptionApi.getBillingPreference())
    setLoading(false)
}

/**
 * Native Alipay flow: asks the server for an order, runs the Alipay SDK with its order string,
 * polls the server until the top-up is credited, then reloads the screen. The setPaying lambda is
 * reset on every exit path that returns normally.
 */
private fun payAlipayNative(
    activity: ComponentActivity?,
    scope: CoroutineScope,
    context: Context,
    amt: Long,
    setPaying: (Boolean) -> Unit,
    setUser: (UserSelf?) -> Unit,
    setSub: (Subscription?) -> Unit,
    setPlans: (List<Plan>) -> Unit,
    setTopUp: (TopUpInfo?) -> Unit,
    setRecords: (List<TopUpRecord>) -> Unit,
    setBilling: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    // Runs before paying is set, so a missing activity never leaves the buttons disabled.
    if (activity == null) { toast(context, L("无法拉起支付")); return }
    setPaying(true)
    scope.launch {
        // Returns a pair of order info and error text; a null info means the order could not be
        // created and the error is shown.
        val (info, err) = WalletApi.payAlipayApp(amt)
        if (info == null) { toast(context, err); setPaying(false); return@launch }
        // Result status strings "9000" and "8000" both lead to the polling branch, "6001" is
        // reported as cancelled, and any other value, including a missing one, is shown as a
        // failure with that code.
        val res = AlipayHelper.pay(activity, info.order_str)
        when (res["resultStatus"]) {
            "9000", "8000" -> {
                // Poll the server up to 3 times until the top-up is credited
                var credited = false; var added = 0L
                // Makes at most 3 queries and waits 2000 ms after each one that is not yet
                // "success"; if the second query succeeds, there was one wait and the third round
                // returns at once.
                repeat(3) {
                    if (credited) return@repeat
                    val q = WalletApi.queryAlipayTopUp(info.trade_no)
                    // A success without quota_added reports 0 points in the toast.
                    if (q?.status == "success") { credited = true; added = q.quota_added ?: 0L } else delay(2000)
                }
                // After three unconfirmed queries and about 6 seconds, the user is told to pull to
                // refresh later; no reload runs in this case.
                if (!credited) { toast(context, L("支付成功，算力点发放确认中，请稍后下拉刷新")); setPaying(false); return@launch }
                toast(context, LF("充值成功！已到账 %s 算力点", Constants.formatPoints(added)))
                // Any error from the reload is ignored, so the success toast is not undone;
                // refresh also clears loading when it finishes.
                runCatching { refresh(setUser, setSub, setPlans, setTopUp, setRecords, setBilling, setLoading) }
            }
            "6001" -> { toast(context, L("已取消支付")); setPaying(false); return@launch }
            else -> { toast(context, LF("支付失败 (%s)", res["resultStatus"] ?: "")); setPaying(false); return@launch }
        }
        // Only the credited branch gets here, since every other branch has already reset paying
        // and returned.
        setPaying(false)
    }
}

/**
 * Web payment flow: the server returns a payment URL for the chosen method, and the page opens in
 * an external app through an ACTION_VIEW intent. The balance is not refreshed afterwards; the user
 * is asked to pull to refresh.
 */
private fun payEpayH5(
    scope: CoroutineScope,
    setPaying: (Boolean) -> Unit,
    context: Context,
    amt: Long,
    method: String
) {
    setPaying(true)
    scope.launch {
        val (url, msg) = WalletApi.payEpay(amt, method)
        // A null URL means the server refused, and its message is shown instead.
        if (url == null) { toast(context, msg); setPaying(false); return@launch }
        try {
            // If no activity can be started for the intent, the exception is caught and a
            // could-not-open toast is shown.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) { toast(context, L("无法打开支付页面")) }
        // Shown whether or not the page opened, and paying is reset right after, without waiting
        // for the payment itself.
        toast(context, L("支付完成后返回 App，下拉刷新余额"))
        setPaying(false)
    }
}
