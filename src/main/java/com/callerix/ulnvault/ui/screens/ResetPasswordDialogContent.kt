/*
 * Renders the body of a password-reset dialog as a composable column built from state holders that
 * the caller owns. Content reads those states to draw its fields and writes user edits straight
 * back into code, newPwd and confirmPwd, so the owner sees changes without any return value. The
 * verification-code field's trailing slot passes scope, onNeedBind, busy, countdown, err and
 * maskedPhone on to SendCodeButton. Here err is only read, to show an error line.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the reset-password dialog: masked phone hint, verification code field with
 * [ResetPasswordDialogTrailing], new password, confirmation, length hint and an optional error line.
 */
class ResetPasswordDialogContent(
    private val theme: AppTheme,
    private val maskedPhone: MutableState<String>,
    private val code: MutableState<String>,
    private val scope: CoroutineScope,
    private val onNeedBind: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val err: MutableState<String?>,
    private val newPwd: MutableState<String>,
    private val confirmPwd: MutableState<String>,
) {

    @Composable
    fun Content() {
        // Vertical scrolling with a 460 dp height cap makes the column scroll, rather than grow,
        // once its content is taller than that.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .heightIn(max = 460.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty maskedPhone falls back to a fixed generic message. Otherwise the masked
            // number is appended after a space.
            val phoneLine =
                if (maskedPhone.value.isNotEmpty()) L("验证码将发送至") + " " + maskedPhone.value
                else L("验证码将发送至当前绑定手机号")
            Text(phoneLine, color = theme.cTextMuted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            // Input is cleaned on every change: typing or pasting "12a3-4567" keeps only the
            // digits "1234567", and take(6) leaves "123456".
            OutlinedTextField(
                value = code.value,
                // Digits only, at most 6
                onValueChange = { code.value = it.filter { ch -> ch.isDigit() }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(L("验证码")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                trailingIcon = {
                    SendCodeButton(scope = scope, onNeedBind = onNeedBind, busy = busy, countdown = countdown, err = err, maskedPhone = maskedPhone)
                },
            )
            Spacer(Modifier.height(10.dp))
            // Only the 20-character upper bound is enforced while typing, and take(20) silently
            // drops any extra pasted characters. The 8-character minimum appears in the label and
            // hint but is not checked here.
            OutlinedTextField(
                value = newPwd.value,
                onValueChange = { newPwd.value = it.take(20) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(L("新密码（8-20 位）")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(10.dp))
            // Applies the same 20-character truncation as the new password. Whether the two
            // entries match is not checked in this composable.
            OutlinedTextField(
                value = confirmPwd.value,
                onValueChange = { confirmPwd.value = it.take(20) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(L("确认新密码")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                L("密码长度须为 8-20 位"),
                color = theme.cTextMuted,
                fontSize = 11.sp,
            )
            // Copying err.value into a local allows the smart cast to a non-null String, which a
            // check on the interface property itself would not permit.
            val e = err.value
            // A null err omits both the spacer and the message, so no blank gap is left below the
            // hint.
            if (e != null) {
                Spacer(Modifier.height(8.dp))
                Text(e, color = theme.cError, fontSize = 12.sp)
            }
        }
    }
}
