/*
 * Shows the button that confirms an email change; each click runs a ChangeEmailSubmit built from
 * the caller's state holders.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChangeEmailConfirmButton(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    newEmail: MutableState<String>,
    err: MutableState<String?>,
    code: MutableState<String>,
    onSuccess: () -> Unit
) {
    // The handler is remembered by scope and onSuccess only, so recomposition reuses it, while
    // enabled is re-read from busy, newEmail and code.
    TextButton(
        onClick = remember(scope, onSuccess) { ChangeEmailSubmit(scope, busy, newEmail, err, code, onSuccess) },
        // The code must be exactly six hex digits
        enabled = !busy.value && validEmail(newEmail.value.trim()) && code.value.matches(Regex("^[0-9a-fA-F]{6}$"))
    ) { ChangeEmailConfirmLabel(busy) }
}
