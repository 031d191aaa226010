package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.data.api.UserApi
import kotlinx.coroutines.launch

// Change-phone dialog helpers: the coroutine actions that send codes, verify the
// old number and submit the change. profileErrorText is declared elsewhere in this file.
private fun sendOldCode(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    oldCountdown: androidx.compose.runtime.MutableIntState,
    error: androidx.compose.runtime.MutableState<String?>,
    onNeedBind: () -> Unit
) {
    // A countdown above zero blocks a resend, just like an in-flight request.
    if (busy.value || oldCountdown.intValue > 0) return
    // Busy is set before launching, so a second tap made before the request returns is ignored.
    busy.value = true
    error.value = null
    scope.launch {
        val r = UserApi.sendChangePhoneOldCode()
        // Busy is cleared before branching, so it is released on every outcome.
        busy.value = false
        if (r.first) {
            oldCountdown.intValue = 60
        } else if (r.second == "phone_required") {
            // A "phone_required" result means the account has no number to verify, so the user is
            // routed to binding rather than shown an error.
            onNeedBind()
        } else {
            error.value = profileErrorText(r.second, r.third)
        }
    }
}

private fun verifyOld(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    oldCode: androidx.compose.runtime.MutableState<String>,
    ticket: androidx.compose.runtime.MutableState<String>,
    step: androidx.compose.runtime.MutableIntState
) {
    if (busy.value) return
    busy.value = true
    err.value = null
    scope.launch {
        val r = UserApi.verifyChangePhoneOldCode(oldCode.value.trim())
        busy.value = false
        if (r.first) {
            // On success the third field carries the change ticket. On failure the same field
            // feeds the error text, so it is read only after checking first.
            ticket.value = r.third
            step.intValue = 2
        } else {
            err.value = profileErrorText(r.second, r.third)
        }
    }
}

private fun sendNewCode(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    newCountdown: androidx.compose.runtime.MutableIntState,
    err: androidx.compose.runtime.MutableState<String?>,
    ticket: androidx.compose.runtime.MutableState<String>,
    newPhone: androidx.compose.runtime.MutableState<String>,
    country: androidx.compose.runtime.MutableState<com.callerix.ulnvault.ui.components.CountryCode>,
    step: androidx.compose.runtime.MutableIntState,
    oldCode: androidx.compose.runtime.MutableState<String>
) {
    if (busy.value || newCountdown.intValue > 0) return
    busy.value = true
    err.value = null
    scope.launch {
        val r = UserApi.sendChangePhoneNewCode(ticket.value, newPhone.value.trim(), country.value.iso)
        busy.value = false
        if (r.first) {
            newCountdown.intValue = 60
        } else {
            // An invalid ticket sends the user back to verifying the old number.
            if (r.second == "ticket_invalid") {
                step.intValue = 1
                // Clearing the old code forces a fresh code for a new ticket instead of
                // resubmitting the stale one.
                oldCode.value = ""
            }
            err.value = profileErrorText(r.second, r.third)
        }
    }
}

private fun submit(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    onSuccess: () -> Unit,
    ticket: androidx.compose.runtime.MutableState<String>,
    newPhone: androidx.compose.runtime.MutableState<String>,
    country: androidx.compose.runtime.MutableState<com.callerix.ulnvault.ui.components.CountryCode>,
    newCode: androidx.compose.runtime.MutableState<String>,
    step: androidx.compose.runtime.MutableIntState,
    oldCode: androidx.compose.runtime.MutableState<String>
) {
    if (busy.value) return
    busy.value = true
    err.value = null
    scope.launch {
        // Phone and code are trimmed the same way as in sendNewCode, so the number that received
        // the code matches the one submitted.
        val r = UserApi.changePhone(ticket.value, newPhone.value.trim(), country.value.iso, newCode.value.trim())
        busy.value = false
        if (r.first) {
            onSuccess()
        } else {
            // An invalid ticket sends the user back to verifying the old number.
            if (r.second == "ticket_invalid") {
                step.intValue = 1
                oldCode.value = ""
                newCode.value = ""
            }
            err.value = profileErrorText(r.second, r.third)
        }
    }
}

// Runs the action only while no request is in flight.
private fun runUnlessBusy(
    action: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    if (!busy.value) {
        action()
    }
}
