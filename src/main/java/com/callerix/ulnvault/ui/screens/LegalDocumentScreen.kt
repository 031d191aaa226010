/*
 * Shows one of two legal documents in a screen with a back bar. The text is fetched as HTML from a
 * server path chosen by doc, wrapped in a fixed dark stylesheet and shown in an embedded WebView.
 * A LaunchedEffect keyed on doc and the language revision sets three pieces of remembered state:
 * loading, failed and html. The body renders from that state in priority order: loading text, then
 * a failure panel, otherwise the WebView. Link taps in the WebView and taps on the failure panel's
 * address both go through openExternal, which openLegalInBrowser also reuses without showing the
 * screen.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.callerix.ulnvault.UlnvaultApp
import com.callerix.ulnvault.data.api.LegalApi
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * 用户协议 / 隐私政策：从服务端 API 拉取 HTML，用内置 WebView 以自定义样式展示；
 * 拉取失败时提供在系统浏览器中打开的链接。
 *
 * @param doc "privacy" 为隐私政策，其他值为用户协议
 * @param onBack 返回按钮回调
 */
@Composable
fun LegalDocumentScreen(doc: String, onBack: () -> Unit) {
    val t = currentTheme
    // Only the exact string "privacy" selects the privacy policy. Any other value, including an
    // empty or misspelled one, selects the user agreement, so the title, API path and fallback
    // address all switch together.
    val isPrivacy = doc == "privacy"
    val title = L(if (isPrivacy) "隐私政策" else "用户协议")
    val apiPath = if (isPrivacy) "/api/privacy-policy" else "/api/user-agreement"
    val url = if (isPrivacy) "https://ai.vault.example/privacy-policy" else "https://ai.vault.example/user-agreement"

    // html starts empty and is overwritten only by a non-blank fetch result. After a later failed
    // fetch it still holds the previous document, but the failed branch is shown instead.
    var html by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // 拉取结果为空时显示失败提示
    var failed by remember { mutableStateOf(false) }
    // 语言切换时协议内容随之换版：revision 变化重新拉取
    val revision by Lang.revision.collectAsState()

    // Runs again whenever doc changes or the language revision changes, and cancels a fetch still
    // in progress. Resetting loading and failed first means the loading text replaces both the old
    // document and any old error while the new fetch runs.
    LaunchedEffect(doc, revision) {
        loading = true
        failed = false
        // 英文界面传 lang=en，其余传空
        val lang = if (Lang.isEnglish) "en" else ""
        val result = LegalApi.fetchAgreement(apiPath, lang)
        // A blank result, including whitespace only, counts as failure. For example, a result of "
        // " leaves html unchanged and shows the browser fallback panel.
        if (result.isBlank()) failed = true else html = result
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(t.cBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(t.cSurface).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"), tint = t.cText)
            }
            PageHeader(title)
        }
        Box(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // The branch order matters: loading is checked before failed, so the failure panel
            // appears only after the fetch has finished.
            when {
                loading -> Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(L("加载中…"), color = t.cTextMuted, fontSize = 13.sp)
                }
                failed -> Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(L("协议内容加载失败"), color = t.cTextSecondary, fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(L("请检查网络后重试，或在浏览器中查阅："), color = t.cTextMuted, fontSize = 12.sp)
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = url,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(t.cSurface)
                            .clickable { openExternal(url) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        color = t.cPrimary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(L("点击链接在系统浏览器中打开"), color = t.cTextMuted, fontSize = 11.sp)
                }
                else -> AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.apply {
                                javaScriptEnabled = false
                                domStorageEnabled = false
                                allowFileAccess = false
                                allowContentAccess = false
                            }
                            // 与内联样式的背景色一致
                            setBackgroundColor(Color.parseColor("#12141a"))
                            // 页面内链接交给系统浏览器打开
                            webViewClient = object : WebViewClient() {
                                // Returning true after passing the URL to openExternal keeps the
                                // WebView on the injected document instead of navigating to the
                                // link.
                                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                    val target = request.url.toString()
                                    openExternal(target)
                                    return true
                                }
                            }
                        }
                    },
                    update = { view ->
                        // 注入内联样式覆盖
                        val styled = "<!DOCTYPE html><html><head><meta charset='utf-8'>" +
                            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
                            "<style>\n" +
                            "  html,body{background:#12141a !important;margin:0;padding:0}\n" +
                            "  body{padding:4px 2px !important}\n" +
                            "  img,table,pre{max-width:100% !important}\n" +
                            "  a{color:#818cf8}\n" +
                            "</style>" +
                            "</head><body>$html</body></html>"
                        view.loadDataWithBaseURL("https://ai.vault.example/", styled, "text/html", "UTF-8", null)
                    },
                )
            }
        }
    }
}

/**
 * 用系统浏览器外部打开链接，失败时忽略。
 */
private fun openExternal(url: String) {
    // runCatching swallows any exception, for example when no app can handle the intent, so the
    // tap simply does nothing. FLAG_ACTIVITY_NEW_TASK is required whenever startActivity is called
    // from a context that is not an activity.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        UlnvaultApp.getInstance().startActivity(intent)
    }
}

/** 在系统浏览器中打开隐私政策或用户协议。 */
fun openLegalInBrowser(isPrivacy: Boolean) {
    // Uses the same two addresses as the screen's fallback link, but chooses between them with a
    // boolean instead of the doc string.
    val url = if (isPrivacy) "https://ai.vault.example/privacy-policy" else "https://ai.vault.example/user-agreement"
    openExternal(url)
}
