/*
 * Renders the sign-in and sign-up screen with Jetpack Compose and sends its requests through
 * ApiClient and AuthStore. LoginScreen keeps every form value in a remembered MutableState. It
 * loads the server status once, which decides the optional email fields and the OAuth chips. While
 * AuthStore.require2FA is true, the whole form is replaced by a two-factor code view. Button
 * clicks pass the state objects themselves to top-level handlers. The login, register and OAuth
 * handlers check the agreement box first, then write one shared error message, launch the request
 * in the screen's coroutine scope and set the loading flag around it. The send-code handlers start
 * a 60-second countdown, which keyed LaunchedEffects tick down once per second and which keeps the
 * resend buttons disabled until it reaches zero.
 */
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
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.ui.components.CountryCode
import kotlinx.coroutines.CoroutineScope
import android.util.Patterns
import androidx.compose.material3.IconButton
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.Image
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * onLoginSuccess is called after a successful password login, registration or 2FA check. onOAuth
 * receives the provider key github, wechat or huawei from the chip handlers. onOpenLink is only
 * handed on to AgreementRow and defaults to doing nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onOAuth: (String) -> Unit,
    onOpenLink: (String) -> Unit = {}
) {
    // The Context is read here in composition because the handlers run outside composition and
    // still need one for their toasts.
    val ctx = LocalContext.current
    // This scope is bound to the screen's composition, so requests launched by the handlers are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Mode: "login" | "register"
    var mode by remember { mutableStateOf("login") }
    // Each field is held twice, as the MutableState object and as a delegated var. The var serves
    // the UI. The object is passed to the top-level handlers, so code inside their coroutines
    // reads the value current at that moment rather than one captured at click time.
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val smsCodeState = remember { mutableStateOf("") }
    var smsCode by smsCodeState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val emailCodeState = remember { mutableStateOf("") }
    var emailCode by emailCodeState
    val emailCountdownState = remember { mutableIntStateOf(0) }
    var emailCountdown by emailCountdownState
    // The starting country is whatever countryCodeByIso returns for CN; the status effect below
    // may replace it with the IP-derived country.
    val selectedCountryState = remember { mutableStateOf(countryCodeByIso("CN")) }
    var selectedCountry by selectedCountryState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val twoFACodeState = remember { mutableStateOf("") }
    var twoFACode by twoFACodeState
    // Collected from AuthStore's flow rather than held here, so the 2FA view appears and
    // disappears whenever AuthStore changes the flag.
    val require2FA by AuthStore.require2FA.collectAsState()
    val statusState = remember { mutableStateOf<ServerStatus?>(null) }
    var status by statusState
    val smsCountdownState = remember { mutableIntStateOf(0) }
    var smsCountdown by smsCountdownState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    var formError by formErrorState
    val agreedState = remember { mutableStateOf(false) }
    var agreed by agreedState

    // Load server status
    LaunchedEffect(Unit) {
        // Snapshot taken before any network work, compared at the end to tell whether the
        // selection changed while the requests ran.
        val initialCountry = selectedCountry
        // The status call is built by hand on ApiClient's request builder. Any exception,
        // including the one jsonPrimitive throws when success or message is not a primitive,
        // becomes a failed ApiResult carrying the exception message.
        val result: ApiResult<ServerStatus> = try {
            val path = "/api/status"
            val builder = ApiClient.newRequestBuilder(path)
            builder.get()
            val response = ApiClient.execute(builder.build())
            // A missing body becomes an empty string, which fails to parse, so the result then
            // rests on the HTTP status alone.
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            // A parse error and a JSON value that is not an object both give null here, so array
            // or garbage bodies take the HTTP-status branch instead of throwing.
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                val ok = response.isSuccessful
                ApiResult(ok, if (ok) "" else "HTTP ${response.code}", null)
            } else {
                // toBooleanStrictOrNull accepts only the exact text true or false. A missing field
                // or a value such as 1 falls back to response.isSuccessful, so HTTP 200 with
                // success 1 counts as success.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                // A missing or JSON-null data field, or one that fails to decode as ServerStatus,
                // leaves data null; this can still come with success true.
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
        // On success both the screen and WeChatConfig take the status even when it is null. A null
        // status hides the email fields and the whole OAuth section.
        if (result.success) {
            status = result.data
            WeChatConfig.serverStatus = result.data
            // The mobile client id is preferred and the web id is the fallback. An empty mobile id
            // with a web id of abc gives abc. When both are empty, WeChatConfig.wechatAppId keeps
            // its previous value.
            val wechatAppId = result.data?.wechat_web_mobile_client_id.orEmpty().ifEmpty {
                result.data?.wechat_web_client_id.orEmpty()
            }
            if (wechatAppId.isNotEmpty()) {
                WeChatConfig.wechatAppId = wechatAppId
            }
        }
        // Auto-detect country via IP-based lookup; a country the user picked meanwhile stays
        val iso = AuthStore.fetchIpCountry()
        // Runs after the status request whatever its outcome. The test is plain equality with the
        // snapshot, so a user who picks another country and then returns to the starting one
        // counts as unchanged and gets the IP result.
        if (selectedCountry == initialCountry) selectedCountry = countryCodeByIso(iso)
    }

    // Countdown for SMS send button
    LaunchedEffect(smsCountdown) {
        // The effect is keyed on the counter, so each decrement relaunches it. Starting at 60 it
        // waits a second, sets 59, restarts, and so on. At 0 it does nothing, and the send button,
        // which needs exactly 0, is enabled again.
        if (smsCountdown > 0) {
            delay(1000)
            smsCountdown--
        }
    }

    // Countdown for email code send button
    LaunchedEffect(emailCountdown) {
        // Same one-second tick as the SMS counter but kept separate, so the email and SMS buttons
        // have independent cooldowns.
        if (emailCountdown > 0) {
            delay(1000)
            emailCountdown--
        }
    }

    // Use theme colors
    val theme = currentTheme

    // The language button and the form column share this Box so the button can sit in the
    // top-right corner over the centred, scrollable content.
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

            // While 2FA is pending the login/register form is not shown, but mode and every field
            // value stay in their remembered states and reappear after cancelling.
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

                // Non-digits are dropped and the text is cut to 9 characters, the longer accepted
                // length. Pasting 12 34 56 gives 123456, and ten digits keep only the first nine.
                StyledField(value = twoFACode, onValueChange = { v ->
                    val filtered = v.filter { it.isDigit() }
                    twoFACode = filtered.take(9)
                    formError = null
                }, label = L("验证码"),
                   placeholder = L("6 位验证码或 9 位备用码"),
                   keyboardType = KeyboardType.Number)
                Spacer(modifier = Modifier.height(8.dp))

                // formError is the same state the main form uses, so typing a code or switching
                // accounts is what clears an older message here.
                formError?.let { err ->
                    Text(
                        err,
                        modifier = Modifier.fillMaxWidth(),
                        color = theme.cError,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The handler receives the state objects, not values, and re-reads the code inside
                // its coroutine.
                PrimaryButton(text = L("验证并登录"), onClick = { doVerify2FA(scope, twoFACodeState, formErrorState, loadingState, onLoginSuccess, ctx) },
                    modifier = Modifier.fillMaxWidth(), loading = loading)

                Spacer(modifier = Modifier.height(16.dp))

                Text(L("切换其他账号"),
                    modifier = Modifier.clickable {
                        // Cancelling goes through AuthStore, whose require2FA flag drives this
                        // branch. The local code and error are cleared so they do not show on the
                        // next 2FA prompt.
                        AuthStore.cancel2FALogin()
                        twoFACode = ""
                        formError = null
                    }.padding(vertical = 8.dp),
                    color = theme.cPrimary,
                    fontSize = 13.sp)

            } else {

                // ── Login / Register Toggle ──
                Row(modifier = Modifier.fillMaxWidth()
                    .background(theme.cInputBg, RoundedCornerShape(12.dp))
                    .padding(4.dp)) {
                    // Each pair maps the mode key compared throughout this file to its shown
                    // label. Switching mode clears no field.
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

                // Register mode adds confirm password, phone with country, SMS code and, when the
                // server asks for it, the email fields. Login mode shows only username and
                // password.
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
                        // Picking a country clears the shared error like any other edit, and the
                        // new value also makes the status effect skip its IP-based replacement.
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
                            // Keeps at most 8 digits, the upper bound of doRegister's 4-to-8-digit
                            // SMS rule.
                            StyledField(value = smsCode, onValueChange = { smsCode = it.filter { c -> c.isDigit() }.take(8); formError = null },
                                label = L("验证码"),
                                placeholder = L("短信验证码"),
                                keyboardType = KeyboardType.Number)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        // sendCode sets the countdown to 60 only after AuthStore reports success,
                        // so a failed send leaves the button enabled for an immediate retry.
                        TextButton(
                            onClick = { sendCode(scope, phoneState, formErrorState, selectedCountryState, ctx, smsCountdownState) },
                            enabled = smsCountdown == 0,
                            modifier = Modifier.height(48.dp)) {
                            Text(
                                if (smsCountdown > 0) LF("%ss 后重发", smsCountdown) else L("获取验证码"),
                                color = if (smsCountdown > 0) theme.cTextMuted else theme.cPrimary,
                                fontSize = 13.sp)
                        }
                    }
                    // The email fields exist only when ServerStatus.email_verification is true.
                    // doRegister checks the same flag, so fields that are not shown are not
                    // validated.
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
                                onClick = { sendEmailCode(scope, emailState, formErrorState, ctx, emailCountdownState) },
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
                    // AgreementRow gets the same agreed and error states that requireAgreement
                    // reads, plus the caller's onOpenLink.
                    AgreementRow(theme, onOpenLink, agreedState, formErrorState)
                }

                // One message serves every field. Handlers write it, and any field edit clears it.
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
                // The mode is read at click time to pick the handler. Both handlers share the
                // loading flag, which also drives this button's loading display.
                PrimaryButton(text = btnText,
                    onClick = {
                        if (mode == "login") doLogin(scope, agreedState, formErrorState, usernameState, passwordState, loadingState, onLoginSuccess, ctx)
                        else doRegister(scope, agreedState, formErrorState, statusState, usernameState, passwordState, confirmPasswordState,
                            phoneState, smsCodeState, emailState, emailCodeState, loadingState, selectedCountryState, onLoginSuccess, ctx)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    loading = loading)

                // ── OAuth ──
                status?.let { s ->
                    Spacer(modifier = Modifier.height(32.dp))
                    // This section appears only once the status has loaded with data, and each
                    // chip only when the server enables that provider.
                    Text(L("— 其他方式登录 —"), color = theme.cTextMuted, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(14.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        if (s.github_oauth) {
                            OAuthChip(R.drawable.ic_github, "GitHub") { loginWithGithub(onOAuth, agreedState, formErrorState) }
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        // The WeChat chip shows when either client id is set, the same pair the
                        // status effect falls back across when filling WeChatConfig.
                        if (s.wechat_web_mobile_client_id.isNotEmpty() || s.wechat_web_client_id.isNotEmpty()) {
                            OAuthChip(R.drawable.ic_wechat, L("微信")) { loginWithWechat(onOAuth, agreedState, formErrorState) }
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        if (s.huawei_oauth) {
                            OAuthChip(R.drawable.ic_huawei, L("华为")) { loginWithHuawei(onOAuth, agreedState, formErrorState) }
                        }
                    }
                }
            }
        }
    }
}

private fun readMode(state: MutableState<String>): String = state.value

private fun readUsername(state: MutableState<String>): String = state.value

private fun readPassword(state: MutableState<String>): String = state.value

private fun readConfirmPassword(state: MutableState<String>): String = state.value

private fun readPhone(state: MutableState<String>): String = state.value

private fun readSmsCode(state: MutableState<String>): String = state.value

private fun readEmail(state: MutableState<String>): String = state.value

private fun readRegisterEmailCode(state: MutableState<String>): String = state.value

private fun readEmailCountdown(state: MutableIntState): Int = state.intValue

private fun readSelectedCountry(state: MutableState<CountryCode>): CountryCode = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTwoFACode(state: MutableState<String>): String = state.value

private fun readStatus(state: MutableState<ServerStatus>): ServerStatus = state.value

private fun readSmsCountdown(state: MutableIntState): Int = state.intValue

private fun readFormError(state: MutableState<String?>): String? = state.value

fun readAgreed(state: MutableState<Boolean>): Boolean = state.value

fun setAgreed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setTwoFACode(state: MutableState<String>, s: String) {
    state.value = s
}

/** 未勾选用户协议和隐私政策时阻止继续操作 */
private fun requireAgreement(
    agreed: MutableState<Boolean>,
    error: MutableState<String?>,
): Boolean {
    // The return value means blocked: true after setting the agreement message, false after
    // clearing any error. That is why callers write if (requireAgreement(...)) return.
    if (!readAgreed(agreed)) {
        setError(error, L("请先阅读并勾选同意《用户协议》和《隐私政策》"))
        return true
    }
    setError(error, null)
    return false
}

/**
 * Short-duration toast shared by every handler here; internal visibility lets other code in the
 * module call it too.
 */
internal fun toast(context: Context, s: String) {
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
    // The agreement check runs before field checks, so its message wins even when the fields are
    // also empty.
    if (requireAgreement(agreed, error)) return

    setError(
        error,
        when {
            readUsername(username).isBlank() -> L("请输入用户名")
            readPassword(password).isBlank() -> L("请输入密码")
            else -> null
        },
    )
    // The error state doubles as the pass flag: null means both checks passed.
    if (readFormError(error) != null) return

    // loading is set before the coroutine starts and cleared after the result on every path, so
    // the button stays in its loading state for the whole request.
    setLoading(loading, true)
    scope.launch {
        // Only the username is trimmed. The password is sent exactly as typed, so leading or
        // trailing spaces are part of it.
        val result = AuthStore.login(readUsername(username).trim(), readPassword(password))
        if (result.isSuccess) {
            toast(context, L("登录成功"))
            onLoginSuccess()
        }
        val e = result.exceptionOrNull()
        // A failure while AuthStore.require2FA is true gets no toast, because the screen then
        // shows the 2FA view instead.
        if (e != null && !AuthStore.require2FA.value) {
            toast(context, e.message ?: L("登录失败"))
        }
        setLoading(loading, false)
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
    val code = readTwoFACode(twoFACode)
    // Only lengths 6 and 9 pass. The field already holds digits only, so a 7-digit entry shows
    // this message and sends nothing.
    if (code.length != 6 && code.length != 9) {
        setError(error, L("请输入 6 位验证码或 9 位备用码"))
        return
    }
    setError(error, null)
    setLoading(loading, true)

    scope.launch {
        // This path has no agreement check, unlike login, register and OAuth.
        val result = AuthStore.verify2FALogin(readTwoFACode(twoFACode))
        if (result.isSuccess) {
            toast(context, L("登录成功"))
            onLoginSuccess()
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            toast(context, e.message ?: L("验证失败，请重试"))
            // A rejected code is cleared so the next attempt starts from an empty field.
            setTwoFACode(twoFACode, "")
        }
        setLoading(loading, false)
    }
}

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
    // After the agreement check, the rules run in this order and only the first failing one sets a
    // message. A blank username with a 5-character password reports only the username.
    if (requireAgreement(agreed, error)) return
    val needCode = status.value?.email_verification == true
    var err: String? = null
    when {
        username.value.isBlank() -> err = L("请输入用户名")
        // Length is counted on the untrimmed password, so spaces count toward the 8-character
        // minimum.
        password.value.length < 8 -> err = L("密码至少需要 8 位")
        confirmPassword.value.isBlank() -> err = L("请再次输入密码")
        password.value != confirmPassword.value -> err = L("两次输入的密码不一致")
        // The input filter already keeps at most 15 digits, so this fails only for fewer than 4
        // digits, empty included. The country adds no extra rule.
        !phone.value.matches(Regex("^\\d{4,15}$")) -> err = L("请输入正确的手机号")
        // Likewise only an SMS code of fewer than 4 digits fails here, since the field keeps at
        // most 8 digits.
        !smsCode.value.matches(Regex("^\\d{4,8}$")) -> err = L("请输入正确的短信验证码")
        needCode && !Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches() -> err = L("请输入正确的邮箱地址")
        // Exactly 6 hex characters, either case.
        needCode && !emailCode.value.matches(Regex("^[0-9a-fA-F]{6}$")) -> err = L("请输入正确的邮箱验证码")
    }
    // The error is written even when null, which clears an earlier message before the new attempt.
    error.value = err
    if (error.value != null) return
    loading.value = true
    scope.launch {
        // The country is sent as its ISO code. The email and email code are sent trimmed whether
        // or not the email fields were shown.
        val r = AuthStore.register(
            username.value.trim(), password.value, phone.value.trim(),
            smsCode.value.trim(), country.value.iso, email.value.trim(), emailCode.value.trim()
        )
        if (r.isSuccess) {
            toast(context, L("注册成功"))
            onLoginSuccess()
        }
        // Success and failure are checked separately, as in doLogin, and loading is reset after
        // both.
        r.exceptionOrNull()?.let { toast(context, it.message ?: L("注册失败")) }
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
    // The address is checked with Android's Patterns.EMAIL_ADDRESS before any request. This
    // handler does not touch the loading flag.
    if (!Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()) {
        error.value = L("请输入正确的邮箱地址")
        return
    }
    error.value = null
    scope.launch {
        AuthStore.sendEmailCode(email.value.trim()).let { r ->
            if (r.isSuccess) {
                toast(context, L("验证码已发送至邮箱"))
                // Starts the 60-second cooldown ticked by the emailCountdown effect, only after a
                // successful send.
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
    // Same phone pattern as doRegister. The country affects only the ISO code sent with the
    // request, not the check.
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

// Third-party login handlers: the login only starts once the agreement check passes.
private fun loginWithGithub(onLogin: (String) -> Unit, isAgreed: MutableState<Boolean>, error: MutableState<String?>) =
    if (requireAgreement(isAgreed, error)) Unit else onLogin("github")

/**
 * The if-else is the expression body and yields Unit on both branches. On refusal the shared error
 * holds the agreement message for the form to show.
 */
private fun loginWithWechat(onLogin: (String) -> Unit, isAgreed: MutableState<Boolean>, error: MutableState<String?>) =
    if (requireAgreement(isAgreed, error)) Unit else onLogin("wechat")

private fun loginWithHuawei(onLogin: (String) -> Unit, isAgreed: MutableState<Boolean>, error: MutableState<String?>) =
    if (requireAgreement(isAgreed, error)) Unit else onLogin("huawei")

// Labelled text field; password fields get a visibility toggle.
@Composable
private fun StyledField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false
) {
    val t = currentTheme
    // Visibility is remembered per field instance, so the password and confirm fields toggle
    // independently and both start masked.
    var passwordVisible by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = t.cTextSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium, color = t.cTextMuted) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            isError = isError,
            visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = t.cText,
                unfocusedTextColor = t.cText,
                focusedContainerColor = t.cInputBg,
                unfocusedContainerColor = t.cInputBg,
                focusedBorderColor = t.cPrimary,
                unfocusedBorderColor = t.cBorder,
                cursorColor = t.cPrimary,
            ),
            trailingIcon = if (isPassword) {
                {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        val resId = if (passwordVisible) R.drawable.eye_open_24dp else R.drawable.eye_closed_24dp
                        Icon(
                            painter = painterResource(id = resId),
                            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                            tint = t.cTextSecondary
                        )
                    }
                }
            } else null,
        )
    }
}

// Small state setters used by the login form, and a round OAuth button chip.

private fun setSelectedCountry(state: MutableState<CountryCode>, code: CountryCode) {
    state.value = code
}

private fun setMode(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsername(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPassword(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStyledFieldFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun OAuthChip(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // A 52dp rounded box holding a 28dp centred image. The Button role lets accessibility services
    // announce the clickable box as a button, and the image's contentDescription names the
    // provider.
    val t = currentTheme
    Box(
        modifier = Modifier
            .size(52.dp)
            .background(t.cSurface, RoundedCornerShape(14.dp))
            .semantics { role = Role.Button }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(28.dp),
        )
    }
}

private fun setConfirmPassword(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPhone(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSmsCode(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEmail(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRegisterEmailCode(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEmailCountdown(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun readRequire2FA(state: State<Boolean>): Boolean {
    return state.value
}

private fun setStatus(state: MutableState<ServerStatus>, s: ServerStatus) {
    state.value = s
}

private fun setSmsCountdown(state: MutableIntState, i: Int) {
    state.intValue = i
}
