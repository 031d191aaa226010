/*
 * Renders a text button that closes the payment sheet by writing null into the shared paySheetPlan
 * state, and ignores taps while paying is true.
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
fun CancelButton(paying: MutableState<Boolean>, paySheetPlan: MutableState<Plan?>, t: AppTheme) {
    // The button stays enabled during payment, so the guard only turns a tap into a no-op.
    TextButton(
        // The payment sheet can't be dismissed while a payment is in progress
        onClick = { if (!paying.value) paySheetPlan.value = null }
    ) {
        Text(L("取消"), color = t.cTextSecondary)
    }
}
