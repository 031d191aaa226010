/*
 * Renders a phone-binding form in which the user picks a country code, types a number, requests an
 * SMS code and submits both to AuthStore. All state lives in remembered Compose variables: the two
 * inputs, the selected country, a bind loading flag, an SMS sending flag with its countdown, and
 * one inline validation error. Input edits strip non-digits and clear the error. sendCode and
 * doBind validate locally, then launch a coroutine that calls AuthStore and reports the Result in
 * a toast. A successful bind returns control through onBound, and the footer offers skip or logout
 * depending on forceBind and which callbacks are supplied.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.components.CountryCodePicker
import com.callerix.ulnvault.ui.components.PrimaryButton
import com.callerix.ulnvault.ui.components.countryCodeByIso
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 手机号绑定页：选择国家码、获取短信验证码并绑定手机号。
 */
@Composable
fun PhoneBindScreen(onBound: () -> Unit, forceBind: Boolean = true, onSkip: (() -> Unit)? = null, onLogout: (() -> Unit)? = null) {
    val t = currentTheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds digits only, at most 15, because the field's onValueChange filters and truncates every
    // edit.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // 国家码按 IP 定位默认，用户可改
    var country by remember { mutableStateOf(countryCodeByIso("CN")) }
    var loading by remember { mutableStateOf(false) }
    // Seconds left before another SMS may be requested. It is zero when idle and set to 60 only
    // after a successful send.
    var sendCooldown by remember { mutableIntStateOf(0) }
    // True only while a sendSmsCode request is in flight. It keeps the send button disabled even
    // when the cooldown is zero.
    var sendingCode by remember { mutableStateOf(false) }
    // The single inline error under the form. Any edit to the phone, code or country clears it, so
    // a stale message never outlives the input it described.
    var formError by remember { mutableStateOf<String?>(null) }

    // Replaces the "CN" default once the IP-based lookup returns, unless the user has already
    // picked a country by then.
    LaunchedEffect(Unit) {
        // Snapshot taken before the suspending lookup. Comparing against it afterwards shows
        // whether the user changed the country while the request was pending.
        val initial = country
        val detected = countryCodeByIso(AuthStore.fetchIpCountry())
        if (country == initial) country = detected
    }
    // Keyed on the counter, so each decrement restarts this effect for one more second. For
    // example, 60 becomes 59 after a second, then 58, and so on down to 0, where the effect does
    // nothing and the countdown stops.
    LaunchedEffect(sendCooldown) {
        if (sendCooldown > 0) { delay(1000); sendCooldown -= 1 }
    }

    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    fun sendCode() {
        // Because the field already keeps at most 15 digits, this check mainly rejects an empty
        // number or one that is too short. For example, "123" fails and "13800138000" passes.
        if (!Regex("^\\d{4,15}$").matches(phone)) { formError = L("请输入正确的手机号"); return }
        formError = null
        // Set synchronously, before the coroutine starts, so the next recomposition already
        // disables the send button.
        sendingCode = true
        scope.launch {
            // The cooldown starts only on success. After a failure the button is enabled again so
            // the user can retry at once; while the request is in flight it stays disabled.
            AuthStore.sendSmsCode(phone.trim(), country.iso)
                .onSuccess { toast(L("验证码已发送")); sendCooldown = 60 }
                .onFailure { toast(it.message ?: L("发送失败")) }
            // Runs after either branch, because onSuccess and onFailure both return the same
            // Result and the coroutine continues past them.
            sendingCode = false
        }
    }

    fun doBind() {
        // The phone is checked before the code, so only one message appears at a time. The code
        // must be 4 to 8 digits, and the field already caps it at 8.
        formError = when {
            !Regex("^\\d{4,15}$").matches(phone) -> L("请输入正确的手机号")
            !Regex("^\\d{4,8}$").matches(code) -> L("请输入正确的验证码")
            else -> null
        }
        if (formError != null) return
        // Passed to PrimaryButton below and reset once the bind request completes, whatever its
        // outcome.
        loading = true
        scope.launch {
            // On success, onBound is invoked inside the coroutine before loading is reset at the
            // end.
            AuthStore.bindPhone(phone.trim(), code.trim(), country.iso)
                .onSuccess { toast(L("绑定成功")); onBound() }
                .onFailure { toast(it.message ?: L("绑定失败")) }
            loading = false
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(t.cBackground).padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(L("绑定手机号"), color = t.cText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(L("根据合规要求，请绑定手机号以继续使用"), color = t.cTextSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(28.dp))

            Column {
                Text(L("手机号"), color = t.cTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Changing the country also clears any error, since the same number may be
                    // judged differently for another country.
                    CountryCodePicker(selected = country, onSelect = { country = it; formError = null })
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f)) {
                        // Each edit keeps only digit characters and truncates to 15. Pasting "+86
                        // 138-0013", for example, leaves "860138" followed by the remaining
                        // digits.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it.filter(Char::isDigit).take(15); formError = null },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(L("请输入手机号"), color = t.cTextMuted, style = MaterialTheme.typography.bodyMedium)
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = t.cText,
                                unfocusedTextColor = t.cText,
                                focusedContainerColor = t.cInputBg,
                                unfocusedContainerColor = t.cInputBg,
                                cursorColor = t.cPrimary,
                                focusedBorderColor = t.cPrimary,
                                unfocusedBorderColor = t.cBorder,
                            ),
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(L("验证码"), color = t.cTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
                    // The same filtering as the phone field, capped at 8 digits to match the upper
                    // bound checked in doBind.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(8); formError = null },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(L("短信验证码"), color = t.cTextMuted, style = MaterialTheme.typography.bodyMedium)
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = t.cText,
                            unfocusedTextColor = t.cText,
                            focusedContainerColor = t.cInputBg,
                            unfocusedContainerColor = t.cInputBg,
                            cursorColor = t.cPrimary,
                            focusedBorderColor = t.cPrimary,
                            unfocusedBorderColor = t.cBorder,
                        ),
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Enabled only when no countdown is running and no send is pending. A failed send
                // leaves the cooldown at zero, so the button re-enables as soon as sendingCode
                // resets.
                TextButton(
                    onClick = ::sendCode,
                    enabled = sendCooldown == 0 && !sendingCode,
                    modifier = Modifier.padding(top = 22.dp).height(48.dp),
                ) {
                    // Shows the remaining seconds, such as "45s", in a muted color during the
                    // cooldown, and the request label otherwise.
                    Text(
                        if (sendCooldown > 0) "${sendCooldown}s" else L("获取验证码"),
                        color = if (sendCooldown > 0) t.cTextMuted else t.cPrimary,
                        fontSize = 13.sp,
                    )
                }
            }

            // Both the spacer and the message exist only while an error is set, so the gap above
            // the bind button shrinks when the error clears.
            formError?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = t.cError, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(28.dp))
            PrimaryButton(L("绑 定"), onClick = ::doBind, modifier = Modifier.fillMaxWidth(), loading = loading)
            // 非强制绑定且可跳过时显示“暂时跳过”，否则显示“退出登录”
            if (!forceBind && onSkip != null) {
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onSkip, modifier = Modifier.height(48.dp)) {
                    Text(L("暂时跳过"), color = t.cTextMuted, fontSize = 13.sp)
                }
            } else if (onLogout != null) {
                // This branch is also reached when forceBind is false but onSkip is null. If
                // onLogout is null as well, no footer button is drawn.
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onLogout, modifier = Modifier.height(48.dp)) {
                    Text(L("退出登录"), color = t.cTextMuted, fontSize = 13.sp)
                }
            }
        }
    }
}
