/*
 * Renders a plan's subscribe action: when the plan is neither subscribed nor at the limit, a tap
 * clears the detail plan and sets this plan as the payment sheet plan.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.Plan
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
fun SubscribeButton(
    isSubscribed: Boolean,
    atLimit: Boolean,
    plan: Plan,
    detailPlan: MutableState<Plan?>,
    paySheetPlan: MutableState<Plan?>,
    t: AppTheme
) {
    TextButton(
        onClick = {
            // Close the detail view and open the payment sheet for this plan
            if (!isSubscribed && !atLimit) {
                detailPlan.value = null
                paySheetPlan.value = plan
            }
        },
        enabled = !isSubscribed && !atLimit
    ) {
        Text(
            text = L(if (isSubscribed) "已订阅" else if (atLimit) "已达上限" else "去订阅"),
            color = if (!isSubscribed && !atLimit) t.cPrimary else t.cTextMuted
        )
    }
}
