/*
 * Holds the signed-in session as observable state flows, persists it through SecureStore, and
 * wraps the account endpoints on the server. login posts the credentials; when the reply asks for
 * two-step verification it remembers the username and raises require2FA instead of signing in, and
 * verify2FALogin later finishes through the same applyLoginData path. applyLoginData stores token,
 * id and name via setLogin and sets the phone-binding flag from the reply. isLoggedIn reads only
 * the in-memory token, so after a process start it stays false until restore or setLogin runs.
 * logout tells the server, then clears memory, cookies and the persisted keys.
 */
package com.callerix.ulnvault.data.store

import com.callerix.ulnvault.data.IpCountry
import com.callerix.ulnvault.data.api.ApiClient
import com.callerix.ulnvault.data.api.ApiResult
import com.callerix.ulnvault.ui.i18n.L
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object AuthStore {
    private val _token = MutableStateFlow("")
    val token: StateFlow<String> = _token.asStateFlow()
    private val _userId = MutableStateFlow("")
    val userId: StateFlow<String> = _userId.asStateFlow()
    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()
    private val _needPhone = MutableStateFlow(false)
    val needPhone: StateFlow<Boolean> = _needPhone.asStateFlow()
    /**
     * Carries the username from login to verify2FALogin, whose reply may lack one; cancel2FALogin
     * and logout reset it.
     */
    private var pending2FAUsername = ""

    /** 登录时服务端要求两步验证则为 true，与 [needPhone] 分开保存。 */
    private val _require2FA = MutableStateFlow(false)
    val require2FA: StateFlow<Boolean> = _require2FA.asStateFlow()

    val isLoggedIn: Boolean get() = _token.value.isNotEmpty()
    val accessToken: String get() = _token.value
    val userIdValue: String get() = _userId.value
    val usernameValue: String get() = _username.value

    fun clearNeedPhone() { _needPhone.value = false }

    /**
     * The id and name are read only when a stored token exists, and the token is set last, so a
     * collector reacting to a non-empty token already sees them filled.
     */
    fun restore() {
        val t = SecureStore.getString("access_token")
        if (t.isNotEmpty()) {
            _userId.value = SecureStore.getString("user_id")
            _username.value = SecureStore.getString("username")
            _token.value = t
        }
    }

    /**
     * The in-memory token is set after id and name, for the same reason as in restore; the
     * persisted keys are the three that restore reads back.
     */
    fun setLogin(token: String, userId: String, username: String) {
        _userId.value = userId
        _username.value = username
        _token.value = token
        SecureStore.putString("user_id", userId)
        SecureStore.putString("username", username)
        SecureStore.putString("access_token", token)
    }

    suspend fun login(username: String, password: String): Result<Unit> {
        val r = ApiClient.postRaw(
            "/api/user/login",
            mapOf(
                "username" to username,
                "password" to password,
                "mobile_flow" to true,
            ),
        )
        if (!r.success) {
            return Result.failure(Exception(r.message.ifEmpty { L("登录失败") }))
        }
        val d = r.data
        // Comparing with true makes a missing, null or non-boolean require_2fa count as no 2FA.
        val require2FA = d?.get("require_2fa")?.jsonPrimitive?.booleanOrNull == true
        if (require2FA) {
            pending2FAUsername = username
            _require2FA.value = true
            // 不须改写 need_phone：它会由 2FA 验证通过的 [applyLoginData] 单独更新
            return Result.failure(Exception(L("请输入两步验证码")))
        }
        // Without 2FA the login reply itself carries the token.
        return applyLoginData(d, username)
    }

    suspend fun verify2FALogin(code: String): Result<Unit> {
        val r = ApiClient.postRaw(
            "/api/user/login/2fa",
            mapOf(
                "code" to code.trim(),
                "mobile_flow" to true,
            ),
        )
        if (!r.success) {
            return Result.failure(Exception(r.message.ifEmpty { L("验证失败，请重试") }))
        }
        // Falls back to the username remembered by login, which stays empty if login never entered
        // 2FA mode.
        return applyLoginData(r.data, pending2FAUsername)
    }

    fun cancel2FALogin() {
        _require2FA.value = false
        pending2FAUsername = ""
    }

    private fun applyLoginData(d: JsonObject?, usernameFallback: String): Result<Unit> {
        d?.let {
            // A null reply and a missing or null access_token both fail with the same message,
            // leaving the current session untouched.
            val token = it["access_token"]?.jsonPrimitive?.contentOrNull ?: return Result.failure(Exception(L("未获取到访问令牌")))
            val uid = it["id"]?.jsonPrimitive?.contentOrNull ?: ""
            // An empty or missing username uses the fallback: {"username":""} with fallback "u1"
            // stores "u1".
            val un = it["username"]?.jsonPrimitive?.contentOrNull?.ifEmpty { usernameFallback } ?: usernameFallback
            setLogin(token, uid, un)
            // The flag is written after setLogin; a missing need_phone clears it.
            _needPhone.value = it["need_phone"]?.jsonPrimitive?.booleanOrNull == true
            _require2FA.value = false
            return Result.success(Unit)
        }
        return Result.failure(Exception(L("未获取到访问令牌")))
    }

    fun setNeedPhone(need: Boolean) { _needPhone.value = need }

    suspend fun register(
        username: String,
        password: String,
        phone: String,
        verificationCode: String,
        countryCode: String = "CN",
        email: String = "",
        emailCode: String = ""
    ): Result<Unit> {
        val body = mutableMapOf<String, Any>(
            "username" to username,
            "password" to password,
            "phone" to phone,
            "country_code" to countryCode,
            "verification_code" to verificationCode,
        )
        if (email.isNotBlank()) {
            body["email"] = email
            body["email_verification_code"] = emailCode
        }
        // Unlike the other calls, a failure message here is passed on even when empty.
        val result: ApiResult<Any> = ApiClient.post("/api/user/register", body)
        if (!result.success) return Result.failure(Exception(result.message))
        // Signs in with the same credentials right after registering, so the result can be the 2FA
        // prompt failure from login.
        return login(username, password)
    }

    suspend fun sendEmailCode(email: String): Result<Unit> {
        val encoded = URLEncoder.encode(email, "UTF-8")
        val r = ApiClient.getRaw("/api/verification?email=$encoded")
        return if (r.success) Result.success(Unit)
        else Result.failure(Exception(r.message.ifEmpty { L("验证码发送失败") }))
    }

    suspend fun sendSmsCode(phone: String, countryCode: String = "CN"): Result<Unit> {
        val result: ApiResult<Any> = ApiClient.post(
            path = "/api/user/sms/send_code",
            body = mapOf("phone" to phone, "country_code" to countryCode),
        )
        return if (result.success) Result.success(Unit)
        else Result.failure(Exception(result.message.ifEmpty { L("验证码发送失败") }))
    }

    suspend fun bindPhone(phone: String, code: String, countryCode: String = "CN"): Result<Unit> {
        val result: ApiResult<Any> = ApiClient.post(
            path = "/api/user/sms/bind_phone",
            body = mapOf("phone" to phone, "code" to code, "country_code" to countryCode),
        )
        return if (result.success) {
            // A successful bind clears the prompt flag set by applyLoginData.
            clearNeedPhone()
            Result.success(Unit)
        } else Result.failure(Exception(result.message.ifEmpty { L("绑定失败") }))
    }

    /**
     * 按 IP 查询国家代码；请求失败或结果为空时返回 "CN"。
     */
    suspend fun fetchIpCountry(): String {
        return try {
            // Null data, an empty country and any thrown exception all yield "CN".
            ApiClient.get<IpCountry>("/api/user/ip_country").data?.country?.takeIf { it.isNotEmpty() } ?: "CN"
        } catch (_: Exception) { "CN" }
    }

    suspend fun logout() {
        // The server is told first, while the request still carries the session; any failure of
        // that call is swallowed, so logout always completes locally.
        runCatching { ApiClient.get<Any>("/api/user/logout") }
        // The 2FA state is reset along with the session, so a half-finished 2FA login cannot be
        // resumed after logout.
        _token.value = ""; _userId.value = ""; _username.value = ""
        _require2FA.value = false
        pending2FAUsername = ""
        // Cookies are cleared together with the persisted keys that setLogin wrote.
        CookieJar.clear()
        SecureStore.remove("access_token")
        SecureStore.remove("user_id")
        SecureStore.remove("username")
    }
}
