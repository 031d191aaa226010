/*
 * Renders the change-phone dialog's confirm button. On step 1 a click verifies the old-number
 * code, and on any other step it submits the new number with its code.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.callerix.ulnvault.ui.components.CountryCode

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ChangePhoneDialogConfirmButton(
    scope: CoroutineScope,
    onSuccess: () -> Unit,
    step: MutableIntState,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    oldCode: MutableState<String>,
    ticket: MutableState<String>,
    newPhone: MutableState<String>,
    country: MutableState<CountryCode>,
    newCode: MutableState<String>,
) {
    // Keyed only on scope and onSuccess, so the state holders captured on first composition are
    // reused; callers must keep passing the same holder objects.
    val onConfirm = remember(scope, onSuccess) {
        {
            if (changePhoneDialogStep(step) == 1) changePhoneDialogVerifyOld(scope, busy, err, oldCode, ticket, step)
            else changePhoneDialogSubmit(scope, busy, err, onSuccess, ticket, newPhone, country, newCode, step, oldCode)
        }
    }
    // Enabled means not busy and, on step 1, a six-character old code; otherwise a non-blank
    // trimmed phone plus a six-character new code. For example, busy true always disables it.
    TextButton(
        onClick = onConfirm,
        enabled = !changePhoneDialogBusy(busy) && if (changePhoneDialogStep(step) == 1) changePhoneDialogOldCode(oldCode).length == 6 else changePhoneDialogNewPhone(newPhone).trim().isNotEmpty() && changePhoneDialogNewCode(newCode).length == 6,
        content = { ChangePhoneConfirmLabel(busy, step) },
    )
}
