/*
 * Signs the user in through a third-party OAuth provider and ends with a login stored in
 * AuthStore. For "wechat" it starts the WeChat SDK authorization and waits on its code and error
 * flows. For "github" and "huawei" it first fetches server status and a state value through
 * apiGet, then builds that provider's authorize URL and shows it in a WebView. Both paths end in
 * completeOAuth, which turns the callback URL into an API call and saves the returned token. The
 * loading flag chooses between LoadingView and the WebView, and handled lets only the first
 * callback through.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.callerix.ulnvault.data.ServerStatus
import com.callerix.ulnvault.data.api.ApiClient
import com.callerix.ulnvault.data.api.ApiResult
import com.callerix.ulnvault.data.api.WeChatSdk
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.CookieJar
import com.callerix.ulnvault.ui.components.LoadingView
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import java.net.URLEncoder
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

// 发送 GET 请求并把 {success, message, data} 响应解析为 ApiResult
private suspend inline fun <reified T> apiGet(path: String): ApiResult<T> {
    val builder = ApiClient.newRequestBuilder(path)
    builder.get()
    return try {
        val response = ApiClient.execute(builder.build())
        // The body is read once, before handle401 is called. A missing body becomes an empty
        // string.
        val text = response.body?.string() ?: ""
        ApiClient.handle401(path, response.code)
        // A body that is not a JSON object, or that fails to parse, gives null. The HTTP status
        // alone then decides success.
        val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (obj == null) {
            val ok = response.isSuccessful
            ApiResult<T>(ok, if (ok) "" else "HTTP ${response.code}", null)
        } else {
            // The JSON flag is used only when its text is exactly "true" or "false". For example,
            // "success":"yes" falls back to response.isSuccessful.
            val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                ?: response.isSuccessful
            val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
            val dataEl = obj["data"]
            // A missing or null "data" gives null. If decoding fails, data is also null, but
            // success and message are kept.
            val data: T? = if (dataEl == null || dataEl is JsonNull) null else runCatching {
                // For String targets the primitive content is taken as is, so "data":"abc" gives
                // "abc". A non-primitive data value throws, and runCatching turns that into null.
                if (T::class == String::class) (dataEl.jsonPrimitive.contentOrNull ?: "") as T
                else ApiClient.json.decodeFromJsonElement(serializer<T>(), dataEl)
            }.getOrNull()
            ApiResult<T>(success, message, data)
        }
    } catch (e: Exception) {
        // Any exception from building or executing the request becomes a failed result that
        // carries the exception message.
        ApiResult<T>(false, e.message ?: L("网络错误"), null)
    }
}

@Composable
fun OAuthScreen(provider: String, onSuccess: () -> Unit, onBack: () -> Unit) {
    val t = currentTheme
    val ctx = LocalContext.current
        val scope = rememberCoroutineScope()

    var loading by remember { mutableStateOf(true) }
    var url by remember { mutableStateOf("") }
    var pendingText by remember { mutableStateOf("") }
    // Once handled is set it is never reset. Later callbacks, such as repeated WebView redirects,
    // are ignored for the life of this screen.
    var handled by remember { mutableStateOf(false) }

    fun toast(s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    fun completeOAuth(callbackUrl: String) {
        if (handled) return
        handled = true
        // Setting loading to true replaces the WebView with LoadingView while the token exchange
        // runs. It stays true on success.
        loading = true
        scope.launch {
            try {
                CookieJar.clear()
                val apiUrl = callbackUrl
                    .replace("https://app.example", "")
                    .replace("/oauth/", "/api/oauth/")
                val sep = if (apiUrl.contains("?")) "&" else "?"
                val raw = ApiClient.getRaw("${apiUrl}${sep}mobile_flow=true")
                if (raw.success && raw.data != null) {
                    // Each value is turned into text with every double quote removed, so a JSON
                    // string "42" and a number 42 both read as 42. A missing key gives null.
                    fun f(k: String): String? = (raw.data[k])?.toString()?.replace("\"", "")
                    val token = f("access_token")
                    if (!token.isNullOrEmpty()) {
                        AuthStore.setLogin(token, f("id") ?: "", f("username") ?: "")
                        // need_phone counts as true only when its text is exactly "true".
                        AuthStore.setNeedPhone(f("need_phone") == "true")
                        toast(L("登录成功"))
                        onSuccess()
                    } else { toast(L("获取令牌失败")); loading = false; onBack() }
                } else { toast("OAuth 回调失败: ${raw.message.ifEmpty { "未知错误" }}"); loading = false; onBack() }
            } catch (e: Exception) {
                toast(LF("登录失败: %s", e.message)); loading = false; onBack()
            }
        }
    }

    // ── WeChat：拉起微信授权，等待回传的 code 或错误码 ──
    LaunchedEffect(provider) {
        // Init runs before sendAuthRequest. A false return means WeChat could not be launched, so
        // the screen leaves at once.
        if (provider == "wechat") {
            WeChatSdk.init(ctx)
            if (!WeChatSdk.sendAuthRequest(ctx)) {
                toast(L("拉起微信失败，请确认已安装微信")); onBack()
            }
        }
    }
    if (provider == "wechat") {
        val code by WeChatSdk.authCode.collectAsState()
        val errCode by WeChatSdk.authError.collectAsState()
        LaunchedEffect(code) {
            // A null code means no result has arrived yet.
            code ?: return@LaunchedEffect
            // The code is already captured as the effect key, so clearing the SDK results first
            // does not lose it.
            WeChatSdk.clearResults()
            // This builds a callback in the same shape the WebView would intercept. completeOAuth
            // then calls /api/oauth/wechat_web_mobile?code=…&mobile_flow=true.
            completeOAuth("https://app.example/oauth/wechat_web_mobile?code=" + code)
        }
        LaunchedEffect(errCode) {
            errCode ?: return@LaunchedEffect
            WeChatSdk.clearResults()
            // Error code -2 gets its own message. Any other code is put into the failure message.
            if (errCode == -2) toast(L("已取消")) else toast(LF("微信授权失败 (%s)", errCode))
            onBack()
        }
        Box(Modifier.fillMaxSize().background(t.cBackground), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = t.cPrimary)
                Text(L("正在等待微信授权…"), color = t.cTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
            }
        }
        // Returning here means the status/state effect and the WebView below are never composed
        // for wechat.
        return
    }

    LaunchedEffect(provider) {
        try {
            // The status result's success flag is not checked. Null data leaves the client IDs
            // empty, which makes the provider read as not enabled.
            val statusRes: ApiResult<ServerStatus> = apiGet("/api/status")
            val status = statusRes.data

            val stateRes: ApiResult<String> = apiGet("/api/oauth/state")
            val st = stateRes.data
            // Both a successful response and a non-empty state are needed to go on.
            if (!stateRes.success || st.isNullOrEmpty()) {
                toast(L("获取 state 失败")); onBack(); return@LaunchedEffect
            }

            when (provider) {
                "github" -> {
                    val cid = status?.github_client_id ?: ""
                    if (cid.isEmpty()) { toast(L("GitHub 登录未启用")); onBack(); return@LaunchedEffect }
                    // Only the redirect URI is URL-encoded. The client id and state are inserted
                    // as they are.
                    val redir = URLEncoder.encode("https://app.example/oauth/github", "UTF-8")
                    url = "https://github.com/login/oauth/authorize?client_id=$cid&state=$st&scope=user:email&redirect_uri=$redir"
                }
                "huawei" -> {
                    // 未配置 client_id 或未开启华为登录时直接返回
                    val cid = status?.huawei_client_id ?: ""
                    val on = status?.huawei_oauth ?: false
                    // Huawei also needs the server's huawei_oauth flag to be on, not just a client
                    // id.
                    if (cid.isEmpty() || !on) { toast(L("华为登录未启用")); onBack(); return@LaunchedEffect }
                    val redir = URLEncoder.encode("https://app.example/oauth/huawei", "UTF-8")
                    url = "https://oauth-login.cloud.huawei.com/oauth2/v3/authorize" +
                        "?response_type=code&client_id=$cid&redirect_uri=$redir&state=$st" +
                        "&scope=https%3A%2F%2Fwww.huawei.com%2Fauth%2Faccount%2Fbase.profile&access_type=offline"
                }
                else -> { toast(L("不支持的登录方式")); onBack(); return@LaunchedEffect }
            }
            // loading is cleared only after url has been set. The first composition that shows the
            // WebView therefore already has the URL.
            loading = false
        } catch (e: Exception) {
            // Any exception during setup shows a toast and leaves the screen.
            toast(L("OAuth 初始化失败")); onBack()
        }
    }

    Box(Modifier.fillMaxSize().background(t.cBackground), contentAlignment = Alignment.TopStart) {
        // The WebView appears only when setup has finished and a URL exists. Otherwise LoadingView
        // is shown.
        if (!loading && url.isNotEmpty()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val u = request.url.toString()
                                if (u.startsWith("https://app.example/oauth/${provider}")) {
                                    completeOAuth(u); return true
                                }
                                return false
                            }
                            override fun onPageFinished(v: WebView, u: String) { loading = false }
                        }
                        // The factory runs once, so url is read only here. Later changes to url
                        // would not reload the page.
                        loadUrl(url)
                    }
                }
            )
        } else {
            LoadingView()
        }
    }
}
