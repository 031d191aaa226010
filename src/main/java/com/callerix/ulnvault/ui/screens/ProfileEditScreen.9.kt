package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isBusy(s: MutableState<Boolean>) = s.value
private fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setUser(s: MutableState<UserSelf?>, v: UserSelf?) { s.value = v }

private fun setResetError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setResetCooldown(s: MutableIntState, v: Int) { s.intValue = v }
private fun getResetCooldown(s: MutableIntState): Int = s.intValue
private fun setMaskedPhone(s: MutableState<String>, v: String) { s.value = v }
private fun getMaskedPhone(s: MutableState<String>) = s.value
private fun getResetError(s: MutableState<String?>) = s.value
private fun getResetCode(s: MutableState<String>) = s.value
private fun getPassword1(s: MutableState<String>) = s.value
private fun getPassword2(s: MutableState<String>) = s.value

/**
 * Requests a reset code. A "phone_required" reply calls onProfileNeedRebind and shows no error;
 * other failures show profileErrorText.
 */
private fun sendResetCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resetCooldown: MutableIntState,
    resetError: MutableState<String?>,
    onProfileNeedRebind: () -> Unit,
    resetMaskedPhone: MutableState<String>,
) {
    // Taps are ignored while a request is in flight or while the cooldown is above 0, so one code
    // is sent per cooldown window.
    if (isBusy(busy) || getResetCooldown(resetCooldown) > 0) return
    setBusy(busy, true); setResetError(resetError, null)
    scope.launch {
        val (ok, code, message) = UserApi.sendResetPasswordCode()
        // Busy is cleared before branching, so every outcome re-enables the buttons.
        setBusy(busy, false)
        // On success the message holds the masked phone, and a cooldown of 60 blocks resends until
        // it falls back to 0.
        if (ok) { setMaskedPhone(resetMaskedPhone, message); setResetCooldown(resetCooldown, 60) }
        else if (code == "phone_required") onProfileNeedRebind()
        else setResetError(resetError, profileErrorText(code, message))
    }
}

private fun submitReset(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resetPwd1: MutableState<String>,
    resetError: MutableState<String?>,
    resetPwd2: MutableState<String>,
    onSuccess: () -> Unit,
    resetCode: MutableState<String>,
) {
    if (isBusy(busy)) return
    // Length must be 8 to 20 inclusive, so 7 or 21 characters are rejected before any request.
    // Only the first entry is length-checked; the second must equal it.
    if (getPassword1(resetPwd1).length < 8 || getPassword1(resetPwd1).length > 20) {
        setResetError(resetError, L("密码长度须为 8-20 位"))
        return
    }
    if (getPassword1(resetPwd1) != getPassword2(resetPwd2)) {
        setResetError(resetError, L("两次输入的新密码不一致"))
        return
    }
    setBusy(busy, true); setResetError(resetError, null)
    scope.launch {
        // The code is trimmed to drop stray whitespace, but the password is sent exactly as typed.
        val (ok, code, message) = UserApi.resetPassword(getResetCode(resetCode).trim(), getPassword1(resetPwd1))
        setBusy(busy, false)
        if (ok) onSuccess()
        else setResetError(resetError, profileErrorText(code, message))
    }
}

/**
 * Confirm does nothing while a request is running.
 */
private fun onConfirmUnlessBusy(f: () -> Unit, busy: MutableState<Boolean>) {
    if (!isBusy(busy)) f()
}

// ─── 输入框值 setter 辅助函数 ───
fun setValueText(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneCountry(s: MutableState<CountryCode>, v: CountryCode) { s.value = v }
fun setPhoneInput(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneCode(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneMessage(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneError(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneCodeMessage(s: MutableState<String>, v: String) { s.value = v }
fun setEmailInput(s: MutableState<String>, v: String) { s.value = v }
fun setEmailCode(s: MutableState<String>, v: String) { s.value = v }
fun setEmailError(s: MutableState<String>, v: String) { s.value = v }
fun setResetCode(s: MutableState<String>, v: String) { s.value = v }
fun setPassword1(s: MutableState<String>, v: String) { s.value = v }
fun setPassword2(s: MutableState<String>, v: String) { s.value = v }
private fun setPhoneWait(s: MutableIntState, v: Int) { s.intValue = v }
private fun setPhoneCooldown(s: MutableIntState, v: Int) { s.intValue = v }
private fun setEmailCooldown(s: MutableIntState, v: Int) { s.intValue = v }
private fun setPhoneSendWait(s: MutableIntState, v: Int) { s.intValue = v }
