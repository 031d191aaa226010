package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Validates the new address and the 6-digit hex code, then asks the server to change the e-mail.
private fun changeEmailSubmit(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    addressState: MutableState<String>,
    errorState: MutableState<String?>,
    codeState: MutableState<String>,
    onSuccess: () -> Unit
) {
    // Guard against a second submit while a request is still in flight; busy is set below and
    // cleared only when the server replies.
    if (changeEmailBusy(busyState)) return
    // The address is trimmed once and that trimmed value is both validated and sent.
    val address = changeEmailAddress(addressState).trim()
    if (!changeEmailValid(address)) {
        setChangeEmailError(errorState, L("请输入正确的邮箱地址"))
        return
    }
    // The regex allows no surrounding spaces, so the later trim never changes an accepted code.
    if (!changeEmailCode(codeState).matches(Regex("^[0-9a-fA-F]{6}$"))) {
        setChangeEmailError(errorState, L("请输入正确的邮箱验证码"))
        return
    }
    // Busy is raised before launching so repeat taps return at the guard above.
    setChangeEmailBusy(busyState, true)
    setChangeEmailError(errorState, null)
    scope.launch {
        val (ok, _, message) = UserApi.changeEmail(address, changeEmailCode(codeState).trim())
        setChangeEmailBusy(busyState, false)
        if (ok) {
            onSuccess()
        } else {
            // An empty server message falls back to the local failure text.
            setChangeEmailError(errorState, message.ifEmpty { L("邮箱验证失败，请稍后重试") })
        }
    }
}

/**
 * Dialog actions are ignored while a change request is running.
 */
private fun changeEmailDialogClick(onClick: () -> Unit, busyState: MutableState<Boolean>) {
    if (!changeEmailBusy(busyState)) onClick()
}

@Composable
fun ResetPasswordDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onNeedBind: () -> Unit
) {
    val t = currentTheme
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    var countdown by remember { mutableIntStateOf(0) }
    // Ticks the resend countdown down once per second.
    LaunchedEffect(countdown) {
        // Keyed on countdown, so each decrement restarts this effect; the net effect is still one
        // tick per second, e.g. 60 reaches 0 after about 60 s.
        while (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Outside taps and back presses do nothing while busy, so the request result is not lost.
    AlertDialog(
        onDismissRequest = remember(onDismiss) { { if (!busy) onDismiss() } },
        confirmButton = {
            Button(
                onClick = {
                    if (busy) return@Button
                    err = null
                    if (!newPwd.matches(Regex("^[a-zA-Z0-9]{8,20}$"))) {
                        // New password must be 8 to 20 ASCII letters or digits.
                        err = L("密码为 8-20 位数字或字母"); return@Button
                    }
                    if (newPwd != confirmPwd) { err = L("两次输入的密码不一致"); return@Button }
                    if (!code.matches(Regex("^[0-9a-fA-F]{6}$"))) { err = L("请输入邮箱验证码"); return@Button }
                    busy = true
                    scope.launch {
                        // Only the code and the new password are sent; the e-mail field is used by
                        // the verification field.
                        val (ok, _, message) = UserApi.resetPasswordByEmailCode(code.trim(), newPwd)
                        busy = false
                        if (ok) {
                            onSuccess()
                        } else {
                            err = message.ifEmpty { L("重置失败") }
                        }
                    }
                },
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = t.cAccent)
            ) { Text(L("确认")) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy, content = { Text(L("取消")) }) },
        title = { Text(L("重置密码"), color = t.cText) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(14.dp)) {
                // Editing any field clears the shown error.
                EmailField(email, { email = it; err = null }, t.cAccent)
                EmailVerifyField(
                    code = code, onCodeChange = { code = it; err = null },
                    email = email, busy = busy, t = t,
                    scope = scope, countdown = countdown,
                    onCountdownChange = { countdown = it },
                    onError = { err = it },
                    onNeedBind = onNeedBind
                )
                PwdField(newPwd, { newPwd = it; err = null }, t.cAccent, Icons.Default.Lock, L("新密码"),
                    hint = L("密码为 8-20位数字或字母"))
                PwdField(confirmPwd, { confirmPwd = it; err = null }, t.cAccent, Icons.Default.Lock, L("确认新密码"))
                ErrorText(err)
            }
        },
        containerColor = t.cSurface
    )
}
