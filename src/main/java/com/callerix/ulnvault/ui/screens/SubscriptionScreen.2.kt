package com.callerix.ulnvault.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callerix.ulnvault.data.Plan
import com.callerix.ulnvault.data.Subscription
import com.callerix.ulnvault.data.api.SubscriptionApi
import com.callerix.ulnvault.data.billing.IapManager
import com.callerix.ulnvault.pay.AlipayHelper
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import kotlinx.coroutines.launch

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
private fun showToast(context: Context, message: String) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
private fun purchaseCount(state: MutableState<List<Subscription>>, planId: Long): Int =
    purchasedSubscriptionsValue(state).count { it.plan_id == planId }
private fun isPlanAtLimit(state: MutableState<List<Subscription>>, plan: Plan): Boolean =
    plan.max_purchase_per_user > 0 && purchaseCount(state, plan.id) >= plan.max_purchase_per_user
private fun payWithAlipay(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    paying: MutableState<Boolean>,
    activeSubscriptions: MutableState<List<Subscription>>,
    current: MutableState<Subscription?>,
    paySheetPlan: MutableState<Plan?>,
    plan: Plan
) {
    // AlipayHelper.pay needs an Activity, so a non-Activity context stops here before the paying
    // flag is set.
    val activity = context as? Activity
    if (activity == null) {
        showToast(context, L("无法拉起支付"))
        return
    }
    setPaying(paying, true)
    scope.launch {
        val (appPayResult, message) = SubscriptionApi.payAlipayApp(plan.id)
        // When no order comes back, paying is cleared but the pay sheet is left open.
        if (appPayResult == null) {
            showToast(context, message)
            setPaying(paying, false)
            return@launch
        }

        val result = AlipayHelper.pay(activity, appPayResult.order_str)
        // A missing resultStatus becomes "", which falls to the failure branch and shows an empty
        // code.
        val resStatus = result["resultStatus"] ?: ""
        // Alipay result codes: 9000 paid, 8000 still processing, 6001 cancelled by the user
        when (resStatus) {
            "9000" -> {
                showToast(context, L("支付成功"))
                // The server check is skipped when trade_no is empty. A failed or non-success
                // query only skips the second toast and does not block the refresh.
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
        val actives = SubscriptionApi.getActiveSubscriptions()
        setActiveSubscriptions(activeSubscriptions, actives)
        // The first active subscription becomes the current one, or null when the list is empty.
        setCurrentSubscription(current, actives.firstOrNull())
        setPaying(paying, false)
        setPaySheetPlan(paySheetPlan, null)
    }
}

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
        // As in the Alipay flow, a missing URL clears paying but leaves the pay sheet open.
        if (paymentUrl == null) {
            showToast(context, message)
            setPaying(paying, false)
            return@launch
        }
        try {
            // Success here only means a page was opened. Payment is not confirmed, and
            // subscriptions are not refreshed in this flow.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
        } catch (_: Throwable) {
            showToast(context, L("无法打开支付页面"))
        }
        // Runs whether or not the page opened, so the sheet always closes after a URL was
        // returned.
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
    // Disabled or at-limit plans never open the pay sheet.
    if (!disabled && !atLimit) {
        setPaySheetPlan(paySheetPlan, plan)
    }
}
private fun durationText(plan: Plan): String = when (plan.duration_unit) {
    "day" -> LF("%s天", plan.duration_value)
    "month" -> LF("%s个月", plan.duration_value)
    "year" -> LF("%s年", plan.duration_value)
    else -> plan.duration_unit
}
/**
 * The match ignores case. An empty code shows "$", and any unlisted code is shown as is.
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
