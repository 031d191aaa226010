package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every value it reads or writes is a MutableState passed in, so the
 * caller owns the step and the inputs across recompositions.
 */
@Suppress("unused")
class ProfileScreen21(
    private val theme: AppTheme,
    private val deleteConfirmWord: String,
    private val deleteStep: MutableState<Int>,
    private val deleteAck: MutableState<Boolean>,
    private val maskedPhone: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val deleteCode: MutableState<String>,
    private val sendingCode: MutableState<Boolean>,
    private val codeCountdown: MutableState<Int>,
    private val deleteErr: MutableState<String?>,
    private val showDelete: MutableState<Boolean>,
    private val deleteConfirmText: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(L("步骤") + String.format(" %d / 3", deleteStep.value), color = theme.cTextMuted, fontSize = 11.sp)
            // Any step other than 1 or 2, including 0 or 4, falls through to the final
            // confirmation form. The label above still prints the raw value, for example "4 / 3".
            when (deleteStep.value) {
                1 -> {
                    Text(
                        L("账号及全部数据（令牌、余额、订阅、会话记录）将被永久删除，且无法恢复。"),
                        color = theme.cError,
                        fontSize = 13.sp,
                    )
                    Text(
                        L("为保障账号安全，注销需通过已绑定手机号的短信验证。"),
                        color = theme.cTextSecondary,
                        fontSize = 13.sp,
                    )
                    // The toggle is remembered once, so the whole row keeps the same click
                    // handler. The row and the checkbox write the same state.
                    val onAck = remember { { deleteAck.value = !deleteAck.value } }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onAck),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = deleteAck.value, onCheckedChange = { deleteAck.value = it })
                        Text(L("我已了解以上后果，仍要注销"), color = theme.cText, fontSize = 13.sp)
                    }
                }
                2 -> {
                    Text(
                        if (maskedPhone.value.isNotEmpty()) {
                            L("验证码已发送至") + " " + maskedPhone.value
                        } else {
                            L("验证码已发送至已绑定手机号")
                        },
                        color = theme.cTextSecondary,
                        fontSize = 13.sp,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Pasting "12a3-45678" stores "123456": non-digits are dropped first, then
                        // the result is cut to six characters.
                        OutlinedTextField(
                            value = deleteCode.value,
                            // Digits only, at most 6
                            onValueChange = { v -> deleteCode.value = v.filter { it.isDigit() }.take(6) },
                            modifier = Modifier.weight(1f),
                            label = { Text(L("验证码")) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The handler is rebuilt only when scope or context changes. The other
                        // states are captured as the instances passed at that time.
                        val onSend = remember(scope, context) {
                            ProfileScreen21SendCode(scope, sendingCode, codeCountdown, deleteErr, maskedPhone, deleteStep, context, showDelete)
                        }
                        // Resending is blocked while a request is in flight and until the
                        // countdown reaches zero.
                        TextButton(
                            onClick = onSend,
                            enabled = !sendingCode.value && codeCountdown.value == 0,
                        ) { profileScreen21Content3(theme, codeCountdown, sendingCode) }
                    }
                }
                else -> {
                    Text(
                        LF("此操作不可撤销。请输入「%s」以最终确认。", deleteConfirmWord),
                        color = theme.cError,
                        fontSize = 13.sp,
                    )
                    // The text is stored exactly as typed, with no trimming or case change.
                    OutlinedTextField(
                        value = deleteConfirmText.value,
                        onValueChange = { deleteConfirmText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { profileScreen21Content5(deleteConfirmWord) },
                        singleLine = true,
                    )
                }
            }
            // The error is shown under whichever step is active until something sets it back to
            // null.
            deleteErr.value?.let { Text(it, color = theme.cError, fontSize = 12.sp) }
        }
    }
}
