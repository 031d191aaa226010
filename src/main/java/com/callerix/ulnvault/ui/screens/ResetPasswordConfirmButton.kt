/*
 * Renders the confirm button of a password-reset form. It reads caller-owned MutableState holders,
 * so it recomposes whenever the code, the passwords or the busy flag change.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope

@Composable
fun ResetPasswordConfirmButton(
    scope: CoroutineScope,
    onSuccess: () -> Unit,
    busy: MutableState<Boolean>,
    newPwd: MutableState<String>,
    err: MutableState<String?>,
    confirmPwd: MutableState<String>,
    code: MutableState<String>,
) {
    // While busy is true, the label switches to an in-progress text. A click passes every state
    // holder plus onSuccess to submitReset, so any updates it makes to busy or err show up in the
    // caller's UI. For example, a five-character code keeps the button disabled.
    TextButton(
        // Requires a 6-digit code, a password of at least 8 characters and a non-empty confirmation
        enabled = !busy.value && code.value.length == 6 && newPwd.value.length >= 8 && confirmPwd.value.isNotEmpty(),
        onClick = { submitReset(scope, busy, newPwd, err, confirmPwd, onSuccess, code) },
    ) { Text(if (busy.value) L("处理中…") else L("确认重置")) }
}
