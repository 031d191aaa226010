/*
 * Renders the button that requests a reset verification code. While the countdown is above zero,
 * it shows the remaining seconds in place of its label.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope

@Composable
fun SendCodeButton(
    scope: CoroutineScope,
    onNeedBind: () -> Unit,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    err: MutableState<String?>,
    maskedPhone: MutableState<String>,
) {
    // The button is enabled only when nothing is busy and the countdown is exactly 0. A click
    // forwards the state holders and onNeedBind to sendResetCode.
    TextButton(
        enabled = !busy.value && countdown.intValue == 0,
        onClick = {
            sendResetCode(scope, busy, countdown, err, onNeedBind, maskedPhone)
        },
    ) {
        // With countdown 42 the text reads "42s". At 0 it shows the sending label or the request
        // label, depending on busy, passed through L.
        Text(if (countdown.intValue > 0) "${countdown.intValue}s" else L(if (busy.value) "发送中…" else "获取验证码"), fontSize = 12.sp)
    }
}
