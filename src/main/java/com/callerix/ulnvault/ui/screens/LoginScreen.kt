package com.callerix.ulnvault.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.callerix.ulnvault.R
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.ServerStatus
import com.callerix.ulnvault.data.api.ApiClient
import com.callerix.ulnvault.data.api.ApiResult
import com.callerix.ulnvault.data.api.WeChatConfig
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.CountryCodePicker
import com.callerix.ulnvault.ui.components.LoginLangButton
import com.callerix.ulnvault.ui.components.PrimaryButton
import com.callerix.ulnvault.ui.components.countryCodeByIso
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onOAuth: (String) -> Unit,
    onOpenLink: (String) -> Unit = {}
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Mode: "login" | "register"
    var mode by remember { mutableStateOf("login") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var emailCountdown by remember { mutableIntStateOf(0) }
    var selectedCountry by remember { mutableStateOf(countryCodeByIso("CN")) }
    var loading by remember { mutableStateOf(false) }
    var get2FA by remember { mutableStateOf("") }
    val require2FA by AuthStore.require2FA.collectAsState()
    var status by remember { mutableStateOf<ServerStatus?>(null) }
    var smsCountdown by remember { mutableIntStateOf(0) }
    var formError by remember { mutableStateOf<String?>(null) }
    var agreed by remember { mutableStateOf(false) }

    fun doLogin() {
        // Login requires only non-blank fields. The length and confirmation rules apply to
        // registration alone.
        if (!agreed) { formError = L("请先阅读并同意服务条款"); return }
        if (username.isBlank()) { formError = L("请输入用户名"); return }
        if (password.isBlank()) { formError = L("请输入密码"); return }
        formError = null
        loading = true
        // Field values are read at launch time. Edits made while the request runs do not affect
        // it.
        scope.launch {
            val result = AuthStore.login(username, password)
            // Cleared before any branch, so the button re-enables even when the outcome is a 2FA
            // prompt.
            loading = false
            if (result.success) {
                onLoginSuccess()
            } else if (result.message == "require_2fa") {
                // 2FA needed — state is updated by AuthStore.require2FA Flow
            } else {
                Toast.makeText(ctx, result.message.ifEmpty { L("登录失败") }, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun doRegister() {
        if (!agreed) { formError = L("请先阅读并同意服务条款"); return }
        if (username.isBlank()) { formError = L("请输入用户名"); return }
        if (password.isBlank()) { formError = L("请输入密码"); return }
        if (password.length < 8) { formError = L("密码至少 8 位"); return }
        if (password != confirmPassword) { formError = L("两次输入的密码不一致"); return }
        if (phone.isBlank()) { formError = L("请输入手机号"); return }
        if (smsCode.isBlank()) { formError = L("请输入短信验证码"); return }
        // With status still unloaded or unparsed, email fields are neither shown nor required.
        val needEmailVerif = status?.email_verification ?: false
        if (needEmailVerif && email.isBlank()) { formError = L("请输入邮箱"); return }
        if (needEmailVerif && emailCode.isBlank()) { formError = L("请输入邮箱验证码"); return }
        formError = null
        loading = true
        scope.launch {
            // Country dial code and number are joined with a hyphen: dial code D and phone 5551234
            // give "D-5551234". An empty dial code sends the bare number. This must match the
            // format used in sendCode, or the code is sent for one string and checked against
            // another.
            val fullPhone = if (phone.isNotBlank() && selectedCountry.dialCode.isNotEmpty()) "${selectedCountry.dialCode}-$phone" else phone
            // email and emailCode are always passed and may be empty when email verification is
            // off.
            val result = ApiClient.register(username, password, fullPhone, smsCode, email, emailCode)
            loading = false
            if (result.success) {
                // A successful registration takes the same exit as a login.
                onLoginSuccess()
            } else {
                Toast.makeText(ctx, result.message.ifEmpty { L("注册失败") }, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // There is no terms check here. That check already passed on the login that triggered 2FA.
    fun doVerify2FA() {
        if (get2FA.isBlank()) { formError = L("请输入验证码"); return }
        formError = null
        loading = true
        scope.launch {
            val result = AuthStore.verify2FA(get2FA)
            loading = false
            if (result.success) {
                onLoginSuccess()
            } else {
                Toast.makeText(ctx, result.message.ifEmpty { L("验证失败") }, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun sendCode() {
        if (phone.isBlank()) { formError = L("请输入手机号"); return }
        formError = null
        // The countdown starts before the request and is not reset on failure, so a failed send
        // still locks the button for 60 s.
        smsCountdown = 60
        // Prefix the phone number with the country dial code
        val fullPhone = if (phone.isNotBlank() && selectedCountry.dialCode.isNotEmpty()) {
            "${selectedCountry.dialCode}-$phone"
        } else phone
        scope.launch {
            val result = ApiClient.sendSmsCode(fullPhone)
            if (!result.success) {
                // Send failures show inline in formError, while success uses a toast.
                formError = result.message.ifEmpty { L("验证码发送失败") }
            } else {
                Toast.makeText(ctx, L("验证码已发送"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun sendEmailCode() {
        // The local part allows the usual special characters. Each domain label is 1 to 63
        // characters and cannot start or end with a hyphen. No dot is required, so "a@b" passes.
        val domainRegex = Regex("^[a-zA-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$")
        if (email.isBlank()) { formError = L("请输入邮箱"); return }
        if (!email.matches(domainRegex)) { formError = L("请输入有效的邮箱地址"); return }
        formError = null
        // As with SMS, the lock starts before the request and stays even if the send fails.
        emailCountdown = 60
        scope.launch {
            val result = ApiClient.sendEmailCode(email)
            if (!result.success) {
                formError = result.message.ifEmpty { L("邮箱验证码发送失败") }
            } else {
                Toast.makeText(ctx, L("验证码已发送"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Load server status
    LaunchedEffect(Unit) {
        // The response is parsed by hand rather than through a typed helper, so that a non-JSON
        // body, a missing envelope or undecodable data each degrade to an ApiResult instead of
        // throwing. Any exception, including network failure, becomes a failed result carrying its
        // message.
        val result: ApiResult<ServerStatus> = try {
            val path = "/api/status"
            val builder = ApiClient.newRequestBuilder(path)
            builder.get()
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            // The body is read before the 401 check. Parsing below still runs afterwards, so a 401
            // also ends up as a failed or empty result here.
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val ok = response.isSuccessful
                ApiResult(ok, if (ok) "" else "HTTP ${response.code}", null)
            } else {
                // "success" must be exactly "true" or "false". Anything else, or a missing field,
                // falls back to the HTTP status, so a 200 with no flag counts as success.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                // A failed decode of "data" gives null data without touching success. The screen
                // then behaves as if no status was loaded: email verification is off and the OAuth
                // row is hidden.
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching {
                        ApiClient.json.decodeFromJsonElement(ServerStatus.serializer(), dataElement)
                    }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        if (result.success) {
            // Assigned only on success, so a failed load leaves status null.
            status = result.data
            WeChatConfig.setServerStatus(result.data)
            // The mobile client id takes priority and the web id is the fallback. The WeChat chip
            // further down uses the same either-non-empty test, so it shows exactly when an app id
            // was set here.
            val wechatAppId = result.data?.wechat_web_mobile_client_id.orEmpty().ifEmpty {
                result.data?.wechat_web_client_id.orEmpty()
            }
            if (wechatAppId.isNotEmpty()) {
                WeChatConfig.setWechatAppId(wechatAppId)
            }
        }
        // Auto-detect country via IP-based lookup
        val iso = AuthStore.fetchIpCountry()
        selectedCountry = countryCodeByIso(iso)
    }

    // Countdown for SMS send button
    LaunchedEffect(smsCountdown) {
        if (smsCountdown > 0) {
            delay(1000)
            smsCountdown--
        }
    }

    // Countdown for email code send button
    LaunchedEffect(emailCountdown) {
        if (emailCountdown > 0) {
            delay(1000)
            emailCountdown--
        }
    }

    // Use theme colors
    val theme = currentTheme

    Box(modifier = Modifier
        .fillMaxSize()
        .background(theme.cBackground)
        .padding(horizontal = 28.dp)) {

        // Language button at top-right
        LoginLangButton(Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 4.dp))

        // Centered content (scrollable for small screens)
        Column(modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.Center)
            .verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {

            // Logo
            Text(text = Constants.APP_NAME, color = theme.cText,
                fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = Constants.APP_SUBTITLE, color = theme.cTextSecondary,
                fontSize = 14.sp)
            Spacer(modifier = Modifier.height(36.dp))

            if (require2FA) {
                // ── 2FA Verification View ──
                Text(L("两步验证"), color = theme.cText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    L("你的账号已开启两步验证，请输入认证器 App 中的 6 位验证码，或使用备用码"),
                    color = theme.cTextSecondary,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(24.dp))

                // Digits only, capped at 9, which covers both the 6-digit authenticator code and
                // the 9-digit backup code named in the placeholder.
                StyledField(value = get2FA, onValueChange = { v ->
                    val filtered = v.filter { it.isDigit() }
                    get2FA = filtered.take(9)
                    formError = null
                }, label = L("验证码"),
                   placeholder = L("6 位验证码或 9 位备用码"),
                   keyboardType = KeyboardType.Number)
                Spacer(modifier = Modifier.height(8.dp))

                formError?.let { err ->
                    Text(
                        err,
                        modifier = Modifier.fillMaxWidth(),
                        color = theme.cError,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                PrimaryButton(text = L("验证并登录"), onClick = ::doVerify2FA,
                    modifier = Modifier.fillMaxWidth(), loading = loading)

                Spacer(modifier = Modifier.height(16.dp))

                Text(L("切换其他账号"),
                    modifier = Modifier.clickable {
                        // AuthStore owns require2FA, so cancelling flips the view back to the
                        // form. Only the local code and error are cleared here.
                        AuthStore.cancel2FALogin()
                        get2FA = ""
                        formError = null
                    }.padding(vertical = 8.dp),
                    color = theme.cPrimary,
                    fontSize = 13.sp)

            } else {

                // ── Login / Register Toggle ──
                Row(modifier = Modifier.fillMaxWidth()
                    .background(theme.cInputBg, RoundedCornerShape(12.dp))
                    .padding(4.dp)) {
                    // Switching mode keeps every typed value, so a password typed for login
                    // carries over to registration.
                    listOf("login" to L("登录"), "register" to L("注册")).forEach { (key, label) ->
                        val selected = mode == key
                        Box(modifier = Modifier.weight(1f).height(48.dp)
                            .background(
                                if (selected) theme.cSurface else theme.cInputBg.copy(alpha = 0f),
                                RoundedCornerShape(10.dp)
                            ),
                            contentAlignment = Alignment.Center) {
                            TextButton(onClick = { mode = key }) {
                                Text(label,
                                    color = if (selected) theme.cText else theme.cTextSecondary,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // ── Username ──
                StyledField(value = username, onValueChange = { username = it; formError = null },
                    label = L("用户名"),
                    placeholder = L("请输入用户名"))
                Spacer(modifier = Modifier.height(14.dp))

                // ── Password ──
                StyledField(value = password, onValueChange = { password = it; formError = null },
                    label = L("密码"),
                    placeholder = if (mode == "register") L("至少 8 位") else L("请输入密码"),
                    isPassword = true)

                if (mode == "register") {
                    Spacer(modifier = Modifier.height(14.dp))
                    StyledField(value = confirmPassword, onValueChange = { confirmPassword = it; formError = null },
                        label = L("确认密码"),
                        placeholder = L("请再次输入密码"),
                        isPassword = true)
                    Spacer(modifier = Modifier.height(14.dp))
                    // Phone with country code
                    Text(L("手机号"), modifier = Modifier.padding(bottom = 6.dp),
                        color = theme.cTextSecondary, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CountryCodePicker(selectedCountry, { selectedCountry = it; formError = null })
                        Spacer(modifier = Modifier.width(10.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            OutlinedTextField(
                                value = phone,
                                onValueChange = { phone = it.filter { c -> c.isDigit() }.take(15); formError = null },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = {
                                    Text(L("请输入手机号"), color = theme.cTextMuted,
                                        style = MaterialTheme.typography.bodyMedium)
                                },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = theme.cText,
                                    unfocusedTextColor = theme.cText,
                                    focusedContainerColor = theme.cInputBg,
                                    unfocusedContainerColor = theme.cInputBg,
                                    cursorColor = theme.cPrimary,
                                    focusedBorderColor = theme.cPrimary,
                                    unfocusedBorderColor = theme.cBorder)
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    // SMS code + send button
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            // Digits only, capped at 8.
                            StyledField(value = smsCode, onValueChange = { smsCode = it.filter { c -> c.isDigit() }.take(8); formError = null },
                                label = L("验证码"),
                                placeholder = L("短信验证码"),
                                keyboardType = KeyboardType.Number)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        TextButton(
                            onClick = ::sendCode,
                            enabled = smsCountdown == 0,
                            modifier = Modifier.height(48.dp)) {
                            Text(
                                if (smsCountdown > 0) LF("%ss 后重发", smsCountdown) else L("获取验证码"),
                                color = if (smsCountdown > 0) theme.cTextMuted else theme.cPrimary,
                                fontSize = 13.sp)
                        }
                    }
                    // Compared with true so that a null status hides the email fields. This
                    // matches needEmailVerif in doRegister.
                    if (status?.email_verification == true) {
                        Spacer(modifier = Modifier.height(14.dp))
                        // Email address
                        StyledField(value = email, onValueChange = { email = it.trim(); formError = null },
                            label = L("邮箱"),
                            placeholder = L("请输入邮箱地址"),
                            keyboardType = KeyboardType.Email)
                        Spacer(modifier = Modifier.height(14.dp))
                        // Email verification code (hex characters)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.weight(1f)) {
                                StyledField(value = emailCode, onValueChange = {
                                    emailCode = it.filter { c -> c.isDigit() || c in 'a'..'f' || c in 'A'..'F' }.take(6)
                                    formError = null
                                },
                                    label = L("邮箱验证码"),
                                    placeholder = L("邮箱验证码"),
                                    keyboardType = KeyboardType.Text)
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            TextButton(
                                onClick = ::sendEmailCode,
                                enabled = emailCountdown == 0,
                                modifier = Modifier.height(48.dp)) {
                                Text(
                                    if (emailCountdown > 0) LF("%ss 后重发", emailCountdown) else L("获取邮箱验证码"),
                                    color = if (emailCountdown > 0) theme.cTextMuted else theme.cPrimary,
                                    fontSize = 13.sp)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // ── Terms agreement ──
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalArrangement = Arrangement.Center
                ) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it; formError = null })
                    Text(L("我已阅读并同意"), color = theme.cTextSecondary, fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.CenterVertically))
                    Text(L("服务条款"), color = theme.cPrimary, fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.CenterVertically).clickable { onOpenLink("terms") })
                    Text(L("隐私政策"), color = theme.cPrimary, fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.CenterVertically).clickable { onOpenLink("privacy") })
                }

                // formError is cleared by every field edit and by the checkbox, so a message lasts
                // only until the next change.
                formError?.let { err ->
                    Text(
                        err,
                        modifier = Modifier.fillMaxWidth(),
                        color = theme.cError,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // ── Submit ──
                val btnText = L(if (mode == "login") "登 录" else "注 册")
                PrimaryButton(text = btnText,
                    onClick = if (mode == "login") ::doLogin else ::doRegister,
                    modifier = Modifier.fillMaxWidth(),
                    loading = loading)

                // ── OAuth ──
                status?.let { s ->
                    Spacer(modifier = Modifier.height(32.dp))
                    Text(L("— 其他方式登录 —"), color = theme.cTextMuted, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(14.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        if (s.github_oauth) {
                            OAuthChip(R.drawable.ic_github, "GitHub") {
                                // The same terms gate as the form submit. The error shows in the
                                // form's error line above.
                                if (!agreed) { formError = L("请先阅读并同意服务条款"); return@OAuthChip }
                                onOAuth("github")
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        if (s.wechat_web_mobile_client_id.isNotEmpty() || s.wechat_web_client_id.isNotEmpty()) {
                            OAuthChip(R.drawable.ic_wechat, L("微信")) {
                                if (!agreed) { formError = L("请先阅读并同意服务条款"); return@OAuthChip }
                                onOAuth("wechat")
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        if (s.huawei_oauth) {
                            OAuthChip(R.drawable.ic_huawei, L("华为")) {
                                if (!agreed) { formError = L("请先阅读并同意服务条款"); return@OAuthChip }
                                onOAuth("huawei")
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StyledField(value: String, onValueChange: (String) -> Unit, label: String, placeholder: String,
                        isPassword: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, singleLine: Boolean = true) {
    val theme = currentTheme
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder, fontSize = 14.sp, color = theme.cTextMuted) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = theme.cPrimary,
            unfocusedBorderColor = theme.cBorder,
            focusedLabelColor = theme.cPrimary,
            unfocusedLabelColor = theme.cTextSecondary,
            cursorColor = theme.cPrimary,
            focusedTextColor = theme.cText,
            unfocusedTextColor = theme.cText)
    )
}

@Composable
private fun OAuthChip(icon: Int, label: String, onClick: () -> Unit) {
    val theme = currentTheme
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .width(80.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            painter = androidx.compose.ui.res.painterResource(id = icon),
            contentDescription = label,
            modifier = Modifier.size(28.dp),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(label, color = theme.cTextSecondary, fontSize = 11.sp)
    }
}
