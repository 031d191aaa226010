/*
 * Renders the body of a change-email dialog: the masked current email, a new-email field, a code
 * field with a send-code button, a note and an error line. Every value lives in a state handed in
 * by the caller, and this content only reads and writes those states. The send button runs
 * UserApi.sendEmailVerifyCode in the given scope and toggles busy around the call. A successful
 * send puts countdown at 60, which keeps the button disabled until the caller lowers it.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.ui.i18n.L

import kotlinx.coroutines.launch

/**
 * The caller owns all state; this content only sets countdown to 60 and never counts it down.
 */
@Composable
internal fun ChangeEmailDialogContent(
    currentEmail: String,
    t: com.callerix.ulnvault.ui.theme.AppTheme,
    newEmail: MutableState<String>,
    err: MutableState<String?>,
    code: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
) {
    // Caps the column at 420dp so longer content scrolls inside the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = if (currentEmail.isNotEmpty()) L("当前邮箱") + " " + maskEmailDisplay(currentEmail) else L("尚未绑定邮箱"),
            color = t.cTextMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Each edit is trimmed, so leading and trailing spaces are dropped as they are typed. Any
        // edit also clears the previous error.
        OutlinedTextField(
            value = newEmail.value,
            onValueChange = {
                newEmail.value = it.trim()
                err.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L("新邮箱"), fontSize = 13.sp) },
            placeholder = { Text("user@example.com", fontSize = 11.sp) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // Only hex characters survive an edit, and the rest is cut after six. Example: pasting
        // "12-ab-CD-9z" keeps "12abCD". Editing also clears the error.
        OutlinedTextField(
            value = code.value,
            onValueChange = {
                // 只保留十六进制字符，最多 6 位
                code.value = it.filter { ch -> ch.isDigit() || ch in 'a'..'f' || ch in 'A'..'F' }.take(6)
                err.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L("邮箱验证码"), fontSize = 13.sp) },
            trailingIcon = {
                TextButton(
                    enabled = countdown.intValue <= 0 && !busy.value,
                    onClick = {
                        val em = newEmail.value.trim()
                        if (!em.contains("@")) {
                            // The only address check is for "@". Without it the error is set and
                            // no request is made.
                            err.value = L("请输入正确的邮箱地址")
                            return@TextButton
                        }
                        scope.launch {
                            // busy disables the button for the whole request, so taps while it is
                            // in flight send nothing.
                            busy.value = true
                            err.value = null
                            // The second part of the returned triple is ignored.
                            val (ok, _, m) = UserApi.sendEmailVerifyCode(em)
                            busy.value = false
                            // On success the button locks for 60; on failure the server message m
                            // is shown.
                            if (ok) countdown.intValue = 60 else err.value = m
                        }
                    },
                ) {
                    // Shows the remaining seconds while countdown is positive, and the send label
                    // otherwise.
                    Text(
                        text = if (countdown.intValue > 0) "${countdown.intValue}s" else L("获取"),
                        fontSize = 11.sp,
                    )
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            L("更改后账号相关通知将发送至新邮箱。"),
            fontSize = 11.sp,
            color = t.cTextMuted,
        )
        // A null error removes both the message and its spacer.
        err.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = t.cError, fontSize = 12.sp)
        }
    }
}
