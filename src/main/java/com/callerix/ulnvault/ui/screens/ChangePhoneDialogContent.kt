/*
 * Draws the body of a two-step phone-change dialog. The value in step picks what is shown: step 1
 * asks for a code sent to the current phone, and any other value shows a country picker, a new
 * number field and a code for that number. Every input, counter and flag is a state holder passed
 * in by the caller. This class writes only the typed or picked values; it passes busy, err, the
 * countdowns and ticket on to the two resend buttons, which share busy and err.
 */
package com.callerix.ulnvault.ui.screens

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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.components.CountryCodePicker
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChangePhoneDialogContent(
    private val theme: AppTheme,
    private val currentMaskedPhone: String,
    private val step: MutableIntState,
    private val oldCode: MutableState<String>,
    private val scope: CoroutineScope,
    private val onNeedBind: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val oldCountdown: MutableIntState,
    private val err: MutableState<String?>,
    private val country: MutableState<CountryCode>,
    private val newPhone: MutableState<String>,
    private val newCode: MutableState<String>,
    private val newCountdown: MutableIntState,
    private val ticket: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The 420dp height cap sits after verticalScroll, so taller content scrolls inside the
        // dialog instead of making it grow.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .heightIn(max = 420.dp),
        ) {
            // Only the exact value 1 counts as step 1; 0, 2 or any other number shows the step-2
            // header and fields.
            Text(
                L(if (step.intValue == 1) "第 1 步：验证当前手机号" else "第 2 步：绑定新手机号"),
                color = theme.cPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(10.dp))
            if (step.intValue == 1) {
                Text(
                    if (currentMaskedPhone.isNotEmpty()) {
                        L("验证码将发送至") + " $currentMaskedPhone"
                    } else {
                        L("请先绑定手机号")
                    },
                    color = theme.cTextMuted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = oldCode.value,
                    onValueChange = { oldCode.value = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(L("当前手机收到的验证码")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    trailingIcon = { ChangePhoneDialogResendOldButton(scope, onNeedBind, busy, oldCountdown, err) },
                )
            } else {
                CountryCodePicker(
                    selected = country.value,
                    onSelect = { country.value = it },
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = newPhone.value,
                    onValueChange = { newPhone.value = it.filter { c -> c.isDigit() }.take(15) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(L("新手机号码")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = newCode.value,
                    onValueChange = { newCode.value = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(L("新手机验证码")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    trailingIcon = { ChangePhoneDialogResendNewButton(scope, busy, newCountdown, err, ticket, newPhone, country, step, oldCode) },
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    L("更改后请使用新手机号接收账号相关通知。"),
                    color = theme.cTextMuted,
                    fontSize = 11.sp,
                )
            }
            // The error line appears under either step, whichever button set it.
            if (err.value != null) {
                Spacer(Modifier.height(8.dp))
                Text(err.value!!, color = theme.cError, fontSize = 12.sp)
            }
        }
    }
}
