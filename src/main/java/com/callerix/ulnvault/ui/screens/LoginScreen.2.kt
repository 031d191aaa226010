package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.util.Patterns
import com.callerix.ulnvault.data.ServerStatus
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun doRegister(
    scope: CoroutineScope,
    agreed: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    status: androidx.compose.runtime.MutableState<ServerStatus?>,
    username: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    confirmPassword: androidx.compose.runtime.MutableState<String>,
    phone: androidx.compose.runtime.MutableState<String>,
    smsCode: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    emailCode: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    country: androidx.compose.runtime.MutableState<CountryCode>,
    onLoginSuccess: () -> Unit,
    context: Context
) {
    if (requireAgreement(agreed, error)) return
    // A null status counts as no email verification, so both email checks below are skipped.
    val needCode = status.value?.email_verification == true
    var err: String? = null
    // Only the first failing rule sets a message, so this order decides which error the user sees.
    when {
        username.value.isBlank() -> err = L("请输入用户名")
        password.value.length < 8 -> err = L("密码至少需要 8 位")
        confirmPassword.value.isBlank() -> err = L("请再次输入密码")
        password.value != confirmPassword.value -> err = L("两次输入的密码不一致")
        // Digits only, 4 to 15 of them; leading or trailing spaces fail this check.
        !phone.value.matches(Regex("^\\d{4,15}$")) -> err = L("请输入正确的手机号")
        !smsCode.value.matches(Regex("^\\d{4,8}$")) -> err = L("请输入正确的短信验证码")
        needCode && !Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches() -> err = L("请输入正确的邮箱地址")
        // Exactly six hexadecimal characters, in either case.
        needCode && !emailCode.value.matches(Regex("^[0-9a-fA-F]{6}$")) -> err = L("请输入正确的邮箱验证码")
    }
    // Also clears a message left by an earlier attempt once every check passes.
    error.value = err
    if (error.value != null) return
    loading.value = true
    scope.launch {
        // Email and its code are passed even when verification is off, so they may be empty.
        val r = AuthStore.register(
            username.value.trim(), password.value, phone.value.trim(),
            smsCode.value.trim(), country.value.iso, email.value.trim(), emailCode.value.trim()
        )
        if (r.isSuccess) {
            toast(context, L("注册成功"))
            onLoginSuccess()
        }
        r.exceptionOrNull()?.let { toast(context, it.message ?: L("注册失败")) }
        // Reset after both success and failure; on success it runs after onLoginSuccess.
        loading.value = false
    }
}

private fun sendEmailCode(
    scope: CoroutineScope,
    email: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    context: Context,
    emailCountdown: androidx.compose.runtime.MutableIntState
) {
    if (!Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()) {
        error.value = L("请输入正确的邮箱地址")
        return
    }
    error.value = null
    scope.launch {
        AuthStore.sendEmailCode(email.value.trim()).let { r ->
            if (r.isSuccess) {
                toast(context, L("验证码已发送至邮箱"))
                // The countdown starts only after a successful send, so a failed send can be
                // retried at once.
                emailCountdown.intValue = 60
            }
            r.exceptionOrNull()?.let { toast(context, it.message ?: L("发送失败")) }
        }
    }
}

private fun sendCode(
    scope: CoroutineScope,
    phone: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    country: androidx.compose.runtime.MutableState<CountryCode>,
    context: Context,
    countdown: androidx.compose.runtime.MutableIntState
) {
    // Same phone rule as registration, so a number accepted here is not rejected there.
    if (!phone.value.matches(Regex("^\\d{4,15}$"))) {
        error.value = L("请输入正确的手机号")
        return
    }
    error.value = null
    scope.launch {
        AuthStore.sendSmsCode(phone.value.trim(), country.value.iso).let { r ->
            if (r.isSuccess) {
                toast(context, L("验证码已发送"))
                countdown.intValue = 60
            }
            r.exceptionOrNull()?.let { toast(context, it.message ?: L("发送失败")) }
        }
    }
}

// Text-field change callback: stores the new text in the given state.
private fun onFieldValueChange(value: String, state: androidx.compose.runtime.MutableState<String>) {
    state.value = value
}
