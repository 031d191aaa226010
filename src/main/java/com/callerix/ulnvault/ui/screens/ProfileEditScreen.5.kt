package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.components.countryCodeByIso
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

@Composable
fun ChangePhoneDialog(
    currentMaskedPhone: String,
    hasPhone: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onNeedBind: () -> Unit,
) {
    val theme = currentTheme
    val scope = rememberCoroutineScope()

    val step = remember { mutableIntStateOf(1) }       // 1=验证旧号 2=输入新号
    val oldCode = remember { mutableStateOf("") }
    val oldCountdown = remember { mutableIntStateOf(0) }
    val oldTicket = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val newCode = remember { mutableStateOf("") }
    val newCountdown = remember { mutableIntStateOf(0) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    val selectedCountry = remember { mutableStateOf(countryCodeByIso("CN")) }

    // 旧号验证倒计时
    LaunchedEffect(oldCountdown.intValue) {
        // The effect is keyed on the countdown value, so each decrement cancels this run and
        // starts a new one. In practice each run waits one second and ticks once. Setting the
        // value to 60 starts it, and the Send button unlocks about 60 seconds later when it
        // reaches 0.
        while (oldCountdown.intValue > 0) {
            kotlinx.coroutines.delay(1000)
            oldCountdown.intValue -= 1
        }
    }
    // 新号验证倒计时
    LaunchedEffect(newCountdown.intValue) {
        // This works the same way as the old-number countdown. The two timers are independent, so
        // a pending old-number timer does not block sending to the new number.
        while (newCountdown.intValue > 0) {
            kotlinx.coroutines.delay(1000)
            newCountdown.intValue -= 1
        }
    }
    // 没绑手机？直接走绑定流程
    LaunchedEffect(Unit) {
        // This runs only on first composition. The dialog is still drawn, so whatever handles
        // onNeedBind is expected to replace or close it.
        if (!hasPhone) {
            scope.launch { onNeedBind() }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!submitting.value) onDismiss() },
        title = { Text(L("更改手机号"), color = theme.cText) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (step.intValue == 1) {
                    Text(L("当前绑定：{{phone}}", mapOf("phone" to currentMaskedPhone)), color = theme.cTextMuted, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            CodeInputField(
                                value = oldCode.value,
                                onValueChange = { oldCode.value = it },
                                placeholder = L("验证码"),
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        SecondaryButton(
                            text = if (oldCountdown.intValue > 0) L("{{count}} 秒", mapOf("count" to oldCountdown.intValue.toString())) else L("发送"),
                            onClick = {
                                scope.launch {
                                    error.value = null
                                    // While submitting is true, both Send buttons, the confirm
                                    // button and outside-tap dismissal are disabled. This prevents
                                    // a second request for the same step.
                                    submitting.value = true
                                    val r = authService.account().sendPostCode()
                                    submitting.value = false
                                    when (r) {
                                        is AuthResult.Ok -> oldCountdown.intValue = 60
                                        else -> error.value = (r as AuthResult.Err).message
                                    }
                                }
                            },
                            enabled = oldCountdown.intValue == 0 && !submitting.value,
                        )
                    }
                    // One error slot is shared by both steps. Every request clears it first, so
                    // only the latest failure is shown.
                    if (error.value != null) {
                        Text(error.value!!, color = Color(0xFFEF4444), fontSize = 12.sp)
                    }
                } else {
                    // The picker flag is remembered inside the step-2 branch, so it exists only
                    // while that branch is composed.
                    var showCountryPicker by remember { mutableStateOf(false) }
                    SectionLabel(L("新手机号"))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.clickable { showCountryPicker = true },
                            color = theme.cSurfaceAlt,
                            border = androidx.compose.foundation.BorderStroke(1.dp, theme.cBorder),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(selectedCountry.value.flag, fontSize = 16.sp)
                                Spacer(Modifier.width(4.dp))
                                Text("+${selectedCountry.value.code}", fontSize = 13.sp)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            PhoneInputField(value = newPhone.value, onValueChange = { newPhone.value = it })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            CodeInputField(
                                value = newCode.value,
                                onValueChange = { newCode.value = it },
                                placeholder = L("验证码"),
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        SecondaryButton(
                            text = if (newCountdown.intValue > 0) L("{{count}} 秒", mapOf("count" to newCountdown.intValue.toString())) else L("发送"),
                            onClick = {
                                scope.launch {
                                    error.value = null
                                    submitting.value = true
                                    // The number is trimmed before it is sent, and the calling
                                    // code is passed separately. The trimmed number must match the
                                    // one later given to changePhoneWithNewVerify.
                                    val r = authService.sendPhoneCode(selectedCountry.value.code, newPhone.value.trim())
                                    submitting.value = false
                                    when (r) {
                                        is AuthResult.Ok -> newCountdown.intValue = 60
                                        else -> error.value = (r as AuthResult.Err).message
                                    }
                                }
                            },
                            enabled = newCountdown.intValue == 0 && newPhone.value.trim().length == 11 && !submitting.value,
                        )
                    }
                    if (error.value != null) {
                        Text(error.value!!, color = Color(0xFFEF4444), fontSize = 12.sp)
                    }
                    // Picking a country only updates the calling code. A code already sent to the
                    // old number/country pair stays valid until the final call checks it.
                    if (showCountryPicker) {
                        CountryPickerDialog(
                            current = selectedCountry.value.iso,
                            onPick = { selectedCountry.value = it; showCountryPicker = false },
                            onDismiss = { showCountryPicker = false },
                        )
                    }
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = if (step.intValue == 1) L("下一步") else L("确认更换"),
                onClick = {
                    scope.launch {
                        error.value = null
                        submitting.value = true
                        // Step 2 is reached only after the old-number code is verified. Nothing
                        // sets step back to 1, so a failed change keeps the user on step 2.
                        if (step.intValue == 1) {
                            when (val r = authService.account().verifyPostCode(oldCode.value.trim())) {
                                is AuthResult.Ok -> step.intValue = 2
                                else -> error.value = (r as AuthResult.Err).message
                            }
                        } else {
                            when (val r = authService.changePhoneWithNewVerify(
                                countryCallingCode = selectedCountry.value.code,
                                newPhone = newPhone.value.trim(),
                                newCode = newCode.value.trim(),
                            )) {
                                is AuthResult.Ok -> onSuccess()
                                else -> error.value = (r as AuthResult.Err).message
                            }
                        }
                        // Submitting is reset on both success and failure. On success this happens
                        // after onSuccess has already run.
                        submitting.value = false
                    }
                },
                loading = submitting.value,
                enabled = if (step.intValue == 1)
                    oldCode.value.trim().length >= 4
                else
                    newPhone.value.trim().length == 11 && newCode.value.trim().length >= 4,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting.value) {
                Text(L("取消"))
            }
        },
        containerColor = theme.cSurface,
    )
}
