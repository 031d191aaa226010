/*
 * Shows the button that asks for an email code, enabled only when nothing is busy, the countdown
 * is at zero and the trimmed email passes validEmail.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChangeEmailSendCodeButton(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    newEmail: MutableState<String>,
    err: MutableState<String?>
) {
    // Remembered by scope alone, so a new action object is built only when the scope changes.
    TextButton(
        onClick = remember(scope) { ChangeEmailSendCodeAction(scope, busy, countdown, newEmail, err) },
        enabled = !busy.value && countdown.intValue == 0 && validEmail(newEmail.value.trim())
    ) { ChangeEmailSendCodeLabel(countdown, busy) }
}
