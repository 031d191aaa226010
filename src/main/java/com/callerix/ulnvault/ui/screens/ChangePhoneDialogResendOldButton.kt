/*
 * Renders the button that sends a code to the old number, labelled with a seconds countdown while
 * oldCountdown is above zero. A click passes onNeedBind on to changePhoneDialogSendOldCode.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.ui.i18n.L

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChangePhoneDialogResendOldButton(
    scope: CoroutineScope,
    onNeedBind: () -> Unit,
    busy: MutableState<Boolean>,
    oldCountdown: MutableIntState,
    err: MutableState<String?>,
) {
    // Rebuilt when scope or onNeedBind changes; the state holders are not keys, so the same
    // objects must be passed each time.
    val onSendOld = remember(scope, onNeedBind) {
        { changePhoneDialogSendOldCode(scope, busy, oldCountdown, err, onNeedBind) }
    }
    TextButton(
        onClick = onSendOld,
        enabled = !changePhoneDialogBusy(busy) && changePhoneDialogOldCountdown(oldCountdown) == 0,
    ) {
        // Countdown 15 shows "15s"; at 0 busy picks one of two labels passed through L.
        Text(
            if (changePhoneDialogOldCountdown(oldCountdown) > 0) "${changePhoneDialogOldCountdown(oldCountdown)}s" else L(
                if (changePhoneDialogBusy(busy)) "发送中…" else "获取验证码"
            ), fontSize = 12.sp
        )
    }
}
