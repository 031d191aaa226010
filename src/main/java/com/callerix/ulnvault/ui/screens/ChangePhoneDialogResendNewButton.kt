/*
 * Renders the button that sends a code to the new number. While newCountdown is above zero the
 * label shows the remaining seconds. A click hands every dialog holder, including step and
 * oldCode, to changePhoneDialogSendNewCode.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.i18n.L

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChangePhoneDialogResendNewButton(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    newCountdown: MutableIntState,
    err: MutableState<String?>,
    ticket: MutableState<String>,
    newPhone: MutableState<String>,
    country: MutableState<CountryCode>,
    step: MutableIntState,
    oldCode: MutableState<String>,
) {
    // Keyed only on scope, so the holders captured on first composition are reused; callers must
    // keep passing the same objects.
    val onResend = remember(scope) {
        { changePhoneDialogSendNewCode(scope, busy, newCountdown, err, ticket, newPhone, country, step, oldCode) }
    }
    // Clickable only when not busy, the countdown is exactly 0 and the trimmed phone is non-empty.
    // For example, countdown 42 shows "42s" and stays disabled.
    TextButton(
        onClick = onResend,
        enabled = !changePhoneDialogBusy(busy) && changePhoneDialogNewCountdown(newCountdown) == 0 && changePhoneDialogNewPhone(newPhone).trim().isNotEmpty(),
    ) {
        // The countdown text takes precedence; only at 0 does busy pick between the two labels.
        Text(
            if (changePhoneDialogNewCountdown(newCountdown) > 0) "${changePhoneDialogNewCountdown(newCountdown)}s" else L(
                if (changePhoneDialogBusy(busy)) "发送中…" else "获取验证码"
            ), fontSize = 12.sp
        )
    }
}
