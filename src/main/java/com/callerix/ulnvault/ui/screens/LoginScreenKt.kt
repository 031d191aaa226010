package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.ServerStatus
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readString3(state: MutableState<String>): String = state.value

private fun readString6(state: MutableState<String>): String = state.value

private fun readString9(state: MutableState<String>): String = state.value

private fun readString12(state: MutableState<String>): String = state.value

private fun readString15(state: MutableState<String>): String = state.value

private fun readString18(state: MutableState<String>): String = state.value

private fun readString21(state: MutableState<String>): String = state.value

private fun readString24(state: MutableState<String>): String = state.value

private fun readInt27(state: MutableIntState): Int = state.intValue

private fun readCountryCode30(state: MutableState<CountryCode>): CountryCode = state.value

private fun readBoolean33(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean34(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readString36(state: MutableState<String>): String = state.value

private fun readServerStatus40(state: MutableState<ServerStatus>): ServerStatus = state.value

private fun readInt43(state: MutableIntState): Int = state.intValue

private fun readString46(state: MutableState<String?>): String? = state.value

fun readBoolean49(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean50(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/** 未勾选用户协议和隐私政策时阻止继续操作 */
private fun requireAgreement(
    agreed: MutableState<Boolean>,
    error: MutableState<String?>,
): Boolean {
    // The result is inverted: true means "stop here". When agreement is given, any earlier error
    // message is cleared.
    if (!readBoolean49(agreed)) {
        setError(error, L("请先阅读并勾选同意《用户协议》和《隐私政策》"))
        return true
    }
    setError(error, null)
    return false
}

private fun toast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

private fun doLogin(
    scope: CoroutineScope,
    agreed: MutableState<Boolean>,
    error: MutableState<String?>,
    username: MutableState<String>,
    password: MutableState<String>,
    loading: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    context: Context,
) {
    if (requireAgreement(agreed, error)) return

    setError(
        error,
        when {
            readString6(username).isBlank() -> L("请输入用户名")
            readString9(password).isBlank() -> L("请输入密码")
            else -> null
        },
    )
    // After the validation above, a non-null error means the username or password is blank, so no
    // request is sent.
    if (readString46(error) != null) return

    writeBoolean34(loading, true)
    scope.launch {
        // Only the username is trimmed. The password is sent exactly as typed.
        val result = AuthStore.login(readString6(username).trim(), readString9(password))
        if (result.isSuccess) {
            toast(context, L("登录成功"))
            onLoginSuccess()
        }
        val e = result.exceptionOrNull()
        // A failed login that set AuthStore.require2FA is not reported as an error, so the screen
        // can go on to ask for a code instead.
        if (e != null && !AuthStore.require2FA.value) {
            toast(context, e.message ?: L("登录失败"))
        }
        // Loading is reset whether the request succeeded or failed.
        writeBoolean34(loading, false)
    }
}

private fun doVerify2FA(
    scope: CoroutineScope,
    twoFACode: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    context: Context,
) {
    val code = readString36(twoFACode)
    // Only the length is checked: 6 for a verification code, 9 for a backup code. The characters
    // themselves are not checked here.
    if (code.length != 6 && code.length != 9) {
        setError(error, L("请输入 6 位验证码或 9 位备用码"))
        return
    }
    setError(error, null)
    writeBoolean34(loading, true)

    scope.launch {
        val result = AuthStore.verify2FALogin(readString36(twoFACode))
        if (result.isSuccess) {
            toast(context, L("登录成功"))
            onLoginSuccess()
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            toast(context, e.message ?: L("验证失败，请重试"))
            // The code is cleared after a failure so the user starts the next attempt from an
            // empty field.
            setTwoFACode(twoFACode, "")
        }
        writeBoolean34(loading, false)
    }
}
