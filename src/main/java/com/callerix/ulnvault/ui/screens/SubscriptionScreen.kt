/*
 * Renders the subscription page. It loads plans plus the user's active and historical
 * subscriptions once, then shows the current subscription, the in-app point top-up products from
 * IapManager, and one card per plan. Purchases move through a plan detail dialog, then a
 * payment-method dialog, then payWithAlipay or payWithEpay. Screen state lives in remembered
 * MutableState holders. The holders that payment coroutines must update (paying, active
 * subscriptions, current and the pay-sheet plan) are kept as objects so the top-level payment
 * functions can write results back into them after their network calls. Purchase limits count
 * every subscription to a plan, including expired ones.
 */
package com.callerix.ulnvault.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callerix.ulnvault.pay.AlipayHelper
import kotlinx.coroutines.launch
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.Plan
import com.callerix.ulnvault.data.Subscription
import com.callerix.ulnvault.data.api.SubscriptionApi
import com.callerix.ulnvault.data.billing.IapManager
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.components.PrimaryButton
import com.callerix.ulnvault.ui.components.SecondaryButton
import com.callerix.ulnvault.ui.components.StatusBadge
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme

@Composable
fun SubscriptionScreen() {
    val theme = currentTheme
    val context = LocalContext.current
    // The scope is tied to this composition, so payment coroutines launched from it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // loading starts true so the plan list shows a spinner until the LaunchedEffect below finishes
    // its fetch, whether that fetch succeeded or threw.
    var loading by remember { mutableStateOf(true) }
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    // The holder object is kept as well as the delegated var on the next line. Composition reads
    // the var, and payWithAlipay receives the holder so it can replace the list after a successful
    // payment.
    val activeSubsState = remember { mutableStateOf<List<Subscription>>(emptyList()) }
    var activeSubs by activeSubsState
    /** 所有订阅（含历史），用于计算「已购次数」 */
    val allSubsState = remember { mutableStateOf<List<Subscription>>(emptyList()) }
    var allSubs by allSubsState
    // current is the first active subscription. It drives the top card and is replaced by
    // payWithAlipay after a successful payment.
    val currentState = remember { mutableStateOf<Subscription?>(null) }
    var current by currentState
    // paying is true while a payment request is in flight. It disables every plan's subscribe
    // button and keeps the payment-method dialog from being dismissed.
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState
    // A non-null detailPlan shows the detail dialog and a non-null paySheetPlan shows the
    // payment-method dialog. Confirming in the detail dialog clears detailPlan before setting
    // paySheetPlan, so only one of the two is shown after that step.
    var detailPlan by remember { mutableStateOf<Plan?>(null) }
    val paySheetPlanState = remember { mutableStateOf<Plan?>(null) }
    var paySheetPlan by paySheetPlanState

    /* 内购商品、正在购买的商品 id 与内购提示消息 */
    val iapProducts by IapManager.products.collectAsState()
    // purchasingId is null when no in-app purchase is running. Otherwise it holds the productId
    // being bought, and the product buttons below compare against it.
    val purchasingId by IapManager.purchasingId.collectAsState()
    val iapMessage by IapManager.message.collectAsState()
    // activity is null when the context is not a ComponentActivity. The in-app purchase buttons
    // then do nothing when tapped.
    val activity = context as? ComponentActivity
    var optionsExpanded by remember { mutableStateOf(false) }

    /** 是否有生效中的付费套餐，用于折叠算力点充值入口 */
    val hasPaidActive = activeSubs.any { sub ->
        sub.status == "active" && (plans.firstOrNull { it.id == sub.plan_id }?.price_amount ?: 0.0) > 0.0
    }

    // Keyed on the message value, so this reruns each time IapManager publishes a new one.
    // Clearing it after the toast resets it to null, so a later identical message changes the key
    // again and is shown again.
    LaunchedEffect(iapMessage) {
        if (iapMessage != null) {
            toast(context, iapMessage!!)
            IapManager.clearMessage()
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. The three calls run in order. If
    // one throws, runCatching absorbs the failure and every later assignment is skipped. For
    // example, a failing getActiveSubscriptions leaves allSubs empty and current null. loading is
    // cleared outside the block so the spinner stops either way.
    LaunchedEffect(Unit) {
        runCatching {
            plans = SubscriptionApi.getPlans()
            activeSubs = SubscriptionApi.getActiveSubscriptions()
            allSubs = SubscriptionApi.getAllSubscriptions()
            // The first active subscription is treated as current, in whatever order the API
            // returns the list.
            current = activeSubs.firstOrNull()
        }
        loading = false
    }

    /** 点击套餐卡片 => 弹出详情 */
    fun onPlanSelected(plan: Plan) {
        detailPlan = plan
    }
    /** 已购次数（含历史订阅） */
    fun purchaseCount(planId: Long): Int = purchaseCount(allSubsState, planId)
    /** 支付宝 App 支付 / 易支付网页支付 */
    fun payAlipay(plan: Plan) = payWithAlipay(context, scope, payingState, activeSubsState, currentState, paySheetPlanState, plan)
    // payEpay clears paying and closes the sheet but never refreshes subscriptions, because that
    // payment completes on an external web page.
    fun payEpay(plan: Plan, type: String) = payWithEpay(scope, payingState, context, paySheetPlanState, plan, type)
    /** 指定套餐已达最大购买次数 → 禁用购买 */
    fun isPlanAtLimit(p: Plan): Boolean =
        p.max_purchase_per_user > 0 && purchaseCount(p.id) >= p.max_purchase_per_user

    /** 点击「立即订阅」按钮 => 弹出支付方式选择弹窗 */
    fun onSubscribe(alreadySubscribed: Boolean, atLimit: Boolean, plan: Plan) {
        // This guard repeats the buttons' enabled checks, so the card and the detail dialog share
        // one rule: an already-subscribed or limit-reached plan never opens the payment sheet.
        if (alreadySubscribed || atLimit) return
        paySheetPlan = plan
    }

    // One scrolling column holds the current-subscription card, then the optional top-up section,
    // then the plan list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))
        PageHeader(L("订阅"))
        Spacer(Modifier.height(12.dp))

        /* 当前订阅 */
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(theme.cSurface)
                .padding(16.dp)
        ) {
            // The reads below use !! because a delegated var cannot be smart-cast. This null check
            // is what makes those reads hold within the current pass.
            if (current != null) {
                Column {
                    Text(L("当前订阅"), color = theme.cTextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to a numbered label when the subscribed plan is not among the
                        // loaded plans. For example, plan_id 7 with no matching plan shows the "套餐
                        // #%s" form filled with 7.
                        val planTitle = plans.find { it.id == current!!.plan_id }?.titleL10n
                            ?: LF("套餐 #%s", current!!.plan_id)
                        Text(
                            planTitle,
                            color = theme.cText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        // Only "active" and "expired" are localized, and any other status string
                        // is shown raw. Only "active" gets the success colour; everything else
                        // uses the muted colour.
                        StatusBadge(
                            when (current!!.status) {
                                "active" -> L("生效中")
                                "expired" -> L("已过期")
                                else -> current!!.status
                            },
                            if (current!!.status == "active")
                                theme.cSuccess else theme.cTextMuted
                        )
                    }
                    if (current!!.expires_at != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            LF("到期: %s", current!!.expires_at!!),
                            color = theme.cTextMuted, fontSize = 12.sp
                        )
                    }
                }
            } else {
                Text(L("暂无订阅"), color = theme.cTextMuted, fontSize = 14.sp)
            }
        }

        /* 算力点充值：有生效中的付费套餐时默认折叠 */
        if (iapProducts.isNotEmpty()) {
            // The whole top-up section, including this spacer, is left out while IapManager
            // reports no products.
            Spacer(Modifier.height(20.dp))
            // The section is collapsed only when a paid plan is active and the user has not
            // expanded it. With no paid active plan the full product list always shows and no
            // collapse button appears.
            if (hasPaidActive && !optionsExpanded) {
                /* 折叠态：只留一个展开入口 */
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(theme.cSurface)
                        .padding(16.dp)
                ) {
                    Text(L("算力点充值"), color = theme.cText, fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(L("你已订阅套餐，套餐额度用完后仍可购买算力点补充，一次购买永久有效。"),
                        color = theme.cTextSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    SecondaryButton(
                        text = L("展开充值选项"),
                        onClick = { optionsExpanded = true },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(L("算力点充值"), color = theme.cText, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text(L("一次购买，永久有效"), color = theme.cTextMuted, fontSize = 12.sp)
                    }
                    // The collapse button appears only in the one state where collapsing is
                    // possible, matching the collapsed-state condition above.
                    if (hasPaidActive && optionsExpanded) {
                        TextButton(onClick = { optionsExpanded = false }) {
                            Text(L("收起"), color = theme.cTextSecondary, fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Each product's button is enabled only while no purchase is in flight and the
                // product has store details, so at most one purchase starts from here at a time.
                // The product whose id equals purchasingId shows the loading label and spinner.
                iapProducts.forEach { prod ->
                    val buying = purchasingId == prod.productId
                    Column(
                        Modifier.fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(theme.cSurface)
                            .padding(16.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(prod.title, color = theme.cText, fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(2.dp))
                                // L supplies the localized pattern, and %,d groups digits with the
                                // default locale's separator. For example, a quota of 10000
                                // renders as "10,000" in an English locale.
                                Text(String.format(L("%,d 算力点"), prod.quota),
                                    color = theme.cTextSecondary, fontSize = 13.sp)
                            }
                            /* 价格文本为空时不显示价格 */
                            val finalPrice = prod.priceText
                            if (finalPrice.isNotEmpty()) {
                                Text(finalPrice, color = theme.cPrimary, fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The click is ignored when activity is null. Otherwise
                        // IapManager.purchase receives the activity, and its progress returns
                        // through purchasingId and its outcome through message.
                        PrimaryButton(
                            text = if (buying) L("处理中…") else L("购买"),
                            onClick = {
                                activity?.let { IapManager.purchase(it, prod.productId) }
                            },
                            enabled = purchasingId == null && prod.details != null,
                            loading = buying,
                            modifier = Modifier.fillMaxWidth().height(48.dp)
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text(L("选择套餐"), color = theme.cText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))

        // Only the plan list waits on loading. The current-subscription card above renders at once
        // with "暂无订阅" and fills in when the fetch returns.
        if (loading) {
            Box(
                Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = theme.cPrimary) }
        } else {
            // isSubscribed looks only at active subscriptions to this plan, while atLimit counts
            // the full history. Either one disables buying.
            plans.forEach { plan ->
                val isSubscribed = activeSubs.any {
                    it.plan_id == plan.id && it.status == "active"
                }
                /* 达最大购买次数 → 标记为已达上限 */
                val atLimit = isPlanAtLimit(plan)
                Column(
                    Modifier.fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(theme.cSurface)
                        .clickable { onPlanSelected(plan) }
                        .padding(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(plan.titleL10n, color = theme.cText, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold)
                            if (!plan.subtitleL10n.isNullOrEmpty()) {
                                Text(plan.subtitleL10n!!, color = theme.cTextSecondary, fontSize = 12.sp)
                            }
                            /* 算力点配额：拼成「含 X 算力点」一行 */
                            if (plan.total_amount > 0.0) {
                                Spacer(Modifier.height(3.dp))
                                // toLong truncates toward zero before formatting, so a
                                // total_amount of 1500.9 is shown as the formatted value of 1500.
                                Text(
                                    LF("含 %s 算力点", Constants.formatPoints(plan.total_amount.toLong())),
                                    color = theme.cPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                            /* 额度重置 */
                            Spacer(Modifier.height(3.dp))
                            Text(LF("额度重置：%s", plan.resetPeriodL10n),
                                color = theme.cTextMuted, fontSize = 11.sp)
                            /* 限购 */
                            if (plan.max_purchase_per_user > 0) {
                                Spacer(Modifier.height(1.dp))
                                val used = purchaseCount(plan.id)
                                // used counts every subscription to this plan, including expired
                                // ones. The line turns the error colour once used reaches the
                                // limit, for example limit 2 with two past purchases.
                                Text(LF("限购 %s 次（已购 %s 次）", plan.max_purchase_per_user, used),
                                    color = if (atLimit) theme.cError else theme.cTextMuted,
                                    fontSize = 11.sp)
                            }
                        }
                        // The symbol comes from currencySymbol and the amount always has two
                        // decimals. For example, currency "cny" with price 19.9 gives "¥19.90".
                        Text(
                            String.format(currencySymbol(plan.currency) + "%.2f", plan.price_amount),
                            color = theme.cPrimary,
                            fontSize = 20.sp, fontWeight = FontWeight.Bold
                        )
                        Text(
                            "/${durationText(plan)}",
                            color = theme.cTextMuted, fontSize = 12.sp
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Label precedence is subscribed, then limit reached, then paying. The spinner
                    // is shown only on cards that could otherwise be bought, so while one payment
                    // runs, every purchasable card shows loading, not just the chosen one.
                    PrimaryButton(
                        text = when {
                            isSubscribed -> L("已订阅")
                            atLimit -> L("已达上限")
                            paying -> L("处理中…")
                            else -> L("立即订阅")
                        },
                        onClick = { onSubscribe(isSubscribed, atLimit, plan) },
                        enabled = !isSubscribed && !atLimit && !paying,
                        loading = paying && !isSubscribed && !atLimit,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }

    /* 套餐详情弹窗 */
    detailPlan?.let { p ->
        val isSubscribed = activeSubs.any { it.plan_id == p.id && it.status == "active" }
        // The same isSubscribed and atLimit rules as the card are recomputed here for the dialog's
        // plan.
        val atLimit = isPlanAtLimit(p)
        // Dismissing only clears detailPlan. Confirming clears it first and then calls
        // onSubscribe, so in one step the detail dialog closes and the payment dialog opens.
        AlertDialog(
            onDismissRequest = { detailPlan = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        detailPlan = null
                        onSubscribe(isSubscribed, atLimit, p)
                    },
                    enabled = !isSubscribed && !atLimit
                ) {
                    Text(
                        when {
                            isSubscribed -> L("已订阅")
                            atLimit -> L("已达上限")
                            else -> L("立即订阅")
                        },
                        color = theme.cPrimary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { detailPlan = null }) {
                    Text(L("关闭"), color = theme.cTextSecondary)
                }
            },
            title = { Text(p.titleL10n, color = theme.cText, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Price and duration share one line. For example, CNY 19.9 for one month
                    // renders as "¥19.90 / 1个月".
                    Text(
                        String.format(currencySymbol(p.currency) + "%.2f / %s", p.price_amount, durationText(p)),
                        color = theme.cPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    if (p.total_amount > 0.0) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            LF("含 %s 算力点", Constants.formatPoints(p.total_amount.toLong())),
                            color = theme.cText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.padding(vertical = 3.dp)) {
                        Text(L("额度重置"), color = theme.cTextMuted, fontSize = 13.sp,
                            modifier = Modifier.width(88.dp))
                        Text(p.resetPeriodL10n, color = theme.cText, fontSize = 13.sp)
                    }
                    Row(Modifier.padding(vertical = 3.dp)) {
                        Text(L("限购次数"), color = theme.cTextMuted, fontSize = 13.sp,
                            modifier = Modifier.width(88.dp))
                        // A limit of zero or less means unlimited and shows "不限". Otherwise the
                        // text shows the limit next to the count of every past subscription to
                        // this plan.
                        Text(
                            if (p.max_purchase_per_user > 0)
                                LF("%s 次（已购 %s 次）", p.max_purchase_per_user, purchaseCount(p.id))
                            else L("不限"),
                            color = if (atLimit) theme.cError else theme.cText,
                            fontSize = 13.sp
                        )
                    }
                    if (!p.subtitleL10n.isNullOrEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(p.subtitleL10n!!, color = theme.cTextSecondary, fontSize = 13.sp)
                    }
                    if (!p.features.isNullOrEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        // features is newline-separated. Blank lines are dropped and each item is
                        // trimmed, so "A\n\n B " yields two rows, "A" and "B".
                        val items = p.features.split("\n").filter { it.isNotBlank() }
                        items.forEach { f ->
                            Row(Modifier.padding(vertical = 3.dp)) {
                                Text("✓", color = theme.cSuccess, fontSize = 13.sp)
                                Spacer(Modifier.width(6.dp))
                                Text(f.trim(), color = theme.cText, fontSize = 13.sp)
                            }
                        }
                    }
                }
            },
            containerColor = theme.cSurface
        )
    }

    /* 支付方式选择弹窗 */
    paySheetPlan?.let { plan ->
        AlertDialog(
            onDismissRequest = {
                if (!paying) paySheetPlan = null
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { if (!paying) paySheetPlan = null }) {
                    // While paying is true, both Cancel and outside taps are ignored. The sheet
                    // then stays open until the payment coroutine clears paySheetPlan itself.
                    Text(L("取消"), color = theme.cTextSecondary)
                }
            },
            title = { Text(L("选择支付方式"), color = theme.cText) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    /* 支付宝（推荐） */
                    PrimaryButton(
                        text = L("支付宝（推荐）"),
                        onClick = { payAlipay(plan) },
                        modifier = Modifier.fillMaxWidth(),
                        loading = paying
                    )

                    /* 易支付 - 支付宝 */
                    SecondaryButton(
                        text = L("易支付 · 支付宝"),
                        onClick = { payEpay(plan, "alipay") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !paying
                    )

                    /* 易支付 - 微信 */
                    SecondaryButton(
                        text = L("易支付 · 微信"),
                        onClick = { payEpay(plan, "wxpay") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !paying
                    )

                    /* 微信原生支付 */
                    SecondaryButton(
                        text = L("微信原生支付"),
                        onClick = {
                            toast(context, L("微信原生支付即将上线，请先使用其他方式"))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !paying
                    )
                }
            },
            containerColor = theme.cSurface
        )
    }
}

private fun sheetOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun plansValue(state: MutableState<List<Plan>>): List<Plan> = state.value
private fun activeSubscriptionsValue(state: MutableState<List<Subscription>>): List<Subscription> = state.value
private fun purchasedSubscriptionsValue(state: MutableState<List<Subscription>>): List<Subscription> = state.value
private fun currentSubscriptionValue(state: MutableState<Subscription?>): Subscription? = state.value
private fun payingValue(state: MutableState<Boolean>): Boolean = state.value
private fun setPaying(state: MutableState<Boolean>, paying: Boolean) { state.value = paying }
private fun selectedPlanValue(state: MutableState<Plan?>): Plan? = state.value
private fun paySheetPlanValue(state: MutableState<Plan?>): Plan? = state.value
private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, loading: Boolean) { state.value = loading }
/**
 * Payment coroutines run outside composition and receive a plain Context, so they report through
 * this helper rather than through composable state.
 */
private fun showToast(context: Context, message: String) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
/**
 * Counts every subscription in the list whose plan_id matches, whatever its status. An empty list
 * gives 0, so no plan counts as limited before the history loads.
 */
private fun purchaseCount(state: MutableState<List<Subscription>>, planId: Long): Int =
    purchasedSubscriptionsValue(state).count { it.plan_id == planId }
private fun isPlanAtLimit(state: MutableState<List<Subscription>>, plan: Plan): Boolean =
    plan.max_purchase_per_user > 0 && purchaseCount(state, plan.id) >= plan.max_purchase_per_user
/**
 * Runs an in-app Alipay payment for one plan. It needs an Activity, sets paying, asks the server
 * for an order, hands the order string to AlipayHelper, then branches on the returned status. Only
 * a 9000 result falls through to the refresh at the end. Every other outcome clears paying and
 * closes the sheet without touching the subscription lists.
 */
private fun payWithAlipay(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    paying: MutableState<Boolean>,
    activeSubscriptions: MutableState<List<Subscription>>,
    current: MutableState<Subscription?>,
    paySheetPlan: MutableState<Plan?>,
    plan: Plan
) {
    // LocalContext may not be an Activity. In that case a toast is shown and the function returns
    // before paying is ever set, so the UI stays usable.
    val activity = context as? Activity
    if (activity == null) {
        showToast(context, L("无法拉起支付"))
        return
    }
    setPaying(paying, true)
    scope.launch {
        // The server returns a pair of result and message. A null result means no order was
        // created; the message is shown and paying is reset while the sheet stays open for another
        // choice.
        val (appPayResult, message) = SubscriptionApi.payAlipayApp(plan.id)
        if (appPayResult == null) {
            showToast(context, message)
            setPaying(paying, false)
            return@launch
        }

        val result = AlipayHelper.pay(activity, appPayResult.order_str)
        // A missing resultStatus key becomes an empty code, which matches no listed status and
        // lands in the failure branch.
        val resStatus = result["resultStatus"] ?: ""
        // Alipay result codes: 9000 paid, 8000 still processing, 6001 cancelled by the user
        when (resStatus) {
            "9000" -> {
                showToast(context, L("支付成功"))
                // The server-side order query runs only when a trade number came back. A null or
                // non-success answer just skips the extra toast, and the flow still continues to
                // the refresh below.
                if (appPayResult.trade_no.isNotEmpty()) {
                    val queryResult = SubscriptionApi.queryAlipayOrder(appPayResult.trade_no)
                    if (queryResult?.status == "success") {
                        showToast(context, L("订阅已生效"))
                    }
                }
            }
            "8000" -> {
                showToast(context, L("支付处理中，请稍后查看"))
                setPaying(paying, false)
                setPaySheetPlan(paySheetPlan, null)
                return@launch
            }
            "6001" -> {
                showToast(context, L("已取消支付"))
                setPaying(paying, false)
                setPaySheetPlan(paySheetPlan, null)
                return@launch
            }
            else -> {
                showToast(context, LF("支付失败 (%s)", resStatus))
                setPaying(paying, false)
                setPaySheetPlan(paySheetPlan, null)
                return@launch
            }
        }
        // Reached only after a 9000 result. Active subscriptions are reloaded and the first one
        // becomes current, as in the initial load, so the top card and the "已订阅" buttons update.
        // paying is then cleared and the sheet closed.
        val actives = SubscriptionApi.getActiveSubscriptions()
        setActiveSubscriptions(activeSubscriptions, actives)
        setCurrentSubscription(current, actives.firstOrNull())
        setPaying(paying, false)
        setPaySheetPlan(paySheetPlan, null)
    }
}

/**
 * Asks the server for a payment page URL for the chosen type ("alipay" or "wxpay" from the sheet)
 * and opens it with ACTION_VIEW. A null URL shows the server message and leaves the sheet open.
 * Otherwise paying is cleared and the sheet closed as soon as the page has been launched.
 */
private fun payWithEpay(
    scope: kotlinx.coroutines.CoroutineScope,
    paying: MutableState<Boolean>,
    context: Context,
    paySheetPlan: MutableState<Plan?>,
    plan: Plan,
    paymentType: String
) {
    setPaying(paying, true)
    scope.launch {
        val (paymentUrl, message) = SubscriptionApi.payEpay(plan.id, paymentType)
        if (paymentUrl == null) {
            showToast(context, message)
            setPaying(paying, false)
            return@launch
        }
        try {
            // startActivity throws when no app can handle the URL. Catching Throwable turns that,
            // or any other launch failure, into a toast, and the code after the try still resets
            // paying and closes the sheet.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
        } catch (_: Throwable) {
            showToast(context, L("无法打开支付页面"))
        }
        setPaying(paying, false)
        setPaySheetPlan(paySheetPlan, null)
    }
}
private fun planClickAction(plan: Plan, selectedPlan: MutableState<Plan?>) {
    selectPlan(selectedPlan, plan)
}
private fun buyClickAction(
    disabled: Boolean,
    atLimit: Boolean,
    plan: Plan,
    paySheetPlan: MutableState<Plan?>
) {
    if (!disabled && !atLimit) {
        setPaySheetPlan(paySheetPlan, plan)
    }
}
/**
 * Combines value and unit, so unit "month" with value 3 gives "3个月". An unknown unit returns the
 * raw unit string without the value.
 */
private fun durationText(plan: Plan): String = when (plan.duration_unit) {
    "day" -> LF("%s天", plan.duration_value)
    "month" -> LF("%s个月", plan.duration_value)
    "year" -> LF("%s年", plan.duration_value)
    else -> plan.duration_unit
}
/**
 * Matching ignores case, but unmatched codes are returned exactly as given, so "chf" stays "chf".
 * CNY, RMB and JPY all map to the same yen sign, and an empty code maps to the dollar sign.
 */
private fun currencySymbol(code: String): String = when (code.uppercase()) {
    "CNY", "RMB" -> "¥"
    "USD" -> "$"
    "EUR" -> "€"
    "GBP" -> "£"
    "JPY" -> "¥"
    "HKD" -> "HK$"
    "" -> "$"
    else -> code
}
private fun setPlans(state: MutableState<List<Plan>>, plans: List<Plan>) { state.value = plans }
private fun setActiveSubscriptions(state: MutableState<List<Subscription>>, subs: List<Subscription>) { state.value = subs }
private fun setPurchasedSubscriptions(state: MutableState<List<Subscription>>, subs: List<Subscription>) { state.value = subs }
private fun setCurrentSubscription(state: MutableState<Subscription?>, subscription: Subscription?) { state.value = subscription }
private fun selectPlan(state: MutableState<Plan?>, plan: Plan) { state.value = plan }
private fun setPaySheetPlan(state: MutableState<Plan?>, plan: Plan?) { state.value = plan }
private fun iapProductsValue(state: State<List<IapManager.IapProduct>>): List<IapManager.IapProduct> = state.value
private fun labelValue(state: State<String>): String = state.value
private fun subtitleValue(state: State<String>): String = state.value
