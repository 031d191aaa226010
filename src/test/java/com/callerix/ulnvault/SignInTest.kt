/*
 * Tests the signed-out screens: password login with its checks, the two-factor step, registration
 * with SMS and email codes, phone binding, losing a token, and language switching. They also cover
 * GitHub, Huawei and WeChat sign-in. Each test launches without a session and fills the form by
 * field index through signIn and agree, then waits for the main screen with atMain. Results are
 * checked against the StubServer's tokens and users. The third-party flows are completed by hand:
 * the WebView's redirect is fed to its client, and WeChat's reply is built as an Intent to
 * WXEntryActivity after a matching package is installed.
 */
package com.callerix.ulnvault

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callerix.ulnvault.data.api.WeChatConfig
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.stub.newTotpSecret
import com.callerix.ulnvault.stub.totp
import com.callerix.ulnvault.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import com.callerix.ulnvault.data.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Runs at PHONE size because the sign-in and register forms have controls below the default
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SignInTest {
    @get:Rule val rule = appRule()

    /** Ticks the terms box unless it is ticked. */
    private fun agree() = rule.onNode(isToggleable()).let {
        // Clicks only when the state is Off, since a click on a ticked box would untick it, so
        // agree() can be called any number of times.
        if (it.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.Off) it.shown().performClick()
    }
    /**
     * The main screen is recognised by its selectable 令牌 tab in the bottom bar.
     */
    private fun atMain() = rule.await { rule.onAllNodes(hasText("令牌") and isSelectable()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fields 0 and 1 of the login form are username and password.
     */
    private fun signIn(username: String, password: String) {
        rule.waitForText("登 录")
        agree()
        rule.type(0, username)
        rule.type(1, password)
        rule.click("登 录")
    }

    @Test fun passwordLoginChecksFieldsAndCredentials() {
        val user = newUser()
        launch().use {
            rule.waitForText("登 录")
            // With the terms unticked, login only shows the consent message.
            rule.click("登 录")
            rule.onNodeWithText("请先阅读并勾选同意《用户协议》和《隐私政策》").assertExists()
            agree()
            rule.click("登 录")
            rule.onAllNodes(hasText("请输入用户名")).assertCountEquals(2)   // the placeholder and the error
            signIn(user.username, "wrong-password")
            rule.toast("用户名或密码错误")
            // Only the password field is replaced; the username typed by signIn stays.
            rule.type(1, "password123")
            rule.click("登 录")
            atMain()
            // The token the app stored maps, on the server, to this user.
            assertEquals(user, server.tokens[AuthStore.accessToken])
        }
    }

    @Test fun twoFactorLoginAsksForTheCode() {
        // An account with two-factor sign-in on and one 9-digit backup code, so password login
        // must then ask for a code.
        val user = newUser().apply { totpSecret = newTotpSecret(); twoFAEnabled = true; backupCodes += "123456789" }
        launch().use {
            signIn(user.username, "password123")
            rule.waitForText("两步验证")
            // Five digits fit neither accepted form, so the app refuses the code without calling
            // the server.
            rule.type(0, "12345")
            rule.click("验证并登录")
            rule.onNodeWithText("请输入 6 位验证码或 9 位备用码").assertExists()
            // Adds 500000 modulo 1000000 to the current code and pads to 6 digits, so the result
            // always differs from it: 123456 becomes 623456 and 700000 becomes 200000.
            rule.type(0, ((totp(user.totpSecret).toInt() + 500_000) % 1_000_000).toString().padStart(6, '0'))
            rule.click("验证并登录")
            rule.toast("验证码错误")
            // Leaves the pending two-factor step for the login form; the second attempt uses the
            // real code.
            rule.click("切换其他账号")
            signIn(user.username, "password123")
            rule.waitForText("两步验证")
            rule.type(0, totp(user.totpSecret))
            rule.click("验证并登录")
            atMain()
        }
    }

    @Test fun registerWithPhoneAndEmailCodes() {
        // server is one object for all tests, so the email-code requirement is switched off again
        // in finally whatever happens.
        server.emailVerification = true
        try {
            launch().use {
                rule.waitForText("登 录")
                rule.click("注册")
                rule.waitForText("获取邮箱验证码")
                // username, password, confirm, phone, SMS code, email, email code
                rule.type(0, "newcomer"); rule.type(1, "secret-pass"); rule.type(2, "secret-pass"); rule.type(3, "13912345678"); rule.type(5, "new@example.com")
                rule.click("获取验证码")
                rule.await { server.smsCodes["CN:13912345678"] != null }
                rule.click("获取邮箱验证码")
                rule.await { server.emailCodes["new@example.com"] != null }
                rule.type(4, server.smsCodes.getValue("CN:13912345678"))
                val emailCode = server.emailCodes.getValue("new@example.com")
                // Types 000000 unless that is the real email code, then 111111.
                rule.type(6, "000000".takeIf { it != emailCode } ?: "111111")
                agree()
                rule.click("注 册")
                rule.toast("邮箱验证码错误")   // and the SMS code is not spent by the refusal
                rule.type(6, emailCode)
                rule.click("注 册")
                atMain()
                // The account the app is now signed in as carries the email on the server.
                assertEquals("new@example.com", server.tokens.getValue(AuthStore.accessToken).email)
            }
        } finally {
            server.emailVerification = false
        }
    }

    @Test fun accountWithoutPhoneBindsOneThenLogsOut() {
        // With no phone, password sign-in lands on the binding page instead of the main screen.
        val user = newUser(phone = "")
        launch().use {
            signIn(user.username, "password123")
            rule.waitForText("绑定手机号")
            rule.type(0, "13700001111")
            rule.click("获取验证码")
            rule.await { server.smsCodes["CN:13700001111"] != null }
            rule.type(1, server.smsCodes.getValue("CN:13700001111"))
            rule.click("绑 定")
            atMain()
            // Binding changed the server's record, not only the app.
            assertEquals("13700001111", user.phone)
        }
        // a 428 from any call (here the chat tab's first one) sends a signed-in account without a
        // phone to the binding page
        user.phone = ""
        launch(user).use {
            rule.waitForText("绑定手机号")
            // The binding page offers logout, and logging out there makes the server forget the
            // token.
            val token = AuthStore.accessToken
            rule.click("退出登录")
            rule.waitForText("登 录")
            assertFalse(server.tokens.containsKey(token))
        }
    }

    @Test fun staleTokenLogsOut() {
        launch(newUser()).use {
            atMain()
            // Drops every token on the server, so the app's stored one is no longer known.
            server.tokens.clear()
            // Any authenticated call from the test thread is enough for the app to go back to
            // login.
            runBlocking { ApiClient.getRaw("/api/user/self") }
            rule.waitForText("登 录")
        }
    }

    @Test fun githubAndHuaweiSignInThroughTheWebView() {
        // Each provider gets its own launch. The triple holds the name used in the redirect path,
        // the button's description and the host its authorize page must be on.
        for ((provider, label, host) in listOf(Triple("github", "GitHub", "github.com"), Triple("huawei", "华为", "huawei.com"))) {
            launch().use { scenario ->
                rule.waitForText("登 录")
                agree()
                rule.onNodeWithContentDescription(label).performClick()
                var web: WebView? = null
                // Waits until the app has put a WebView into the activity's view tree.
                rule.await { web = scenario.views<WebView>().firstOrNull(); web != null }
                // The URL last loaded into it is the authorize request.
                val authorize = Uri.parse(shadowOf(web!!).lastLoadedUrl)
                assertTrue(authorize.host!!.endsWith(host))
                // The state the app generated is echoed in the redirect, so the app's state check
                // passes.
                val state = authorize.getQueryParameter("state")!!
                val redirect = Uri.parse("https://app.example/oauth/$provider?code=c0de&state=$state")
                // Feeds the redirect to the WebView's client on the main thread. True means the
                // app takes the URL over instead of loading it and goes on to sign in with the
                // code.
                scenario.onActivity { assertTrue(shadowOf(web!!).webViewClient.shouldOverrideUrlLoading(web!!, request(redirect))) }
                // A new account from a provider has no phone, so the binding page shows once
                // signed in.
                rule.waitForText("绑定手机号")
                // The server names such accounts after provider and code, here github_c0de or
                // huawei_c0de.
                assertEquals("${provider}_c0de", server.tokens.getValue(AuthStore.accessToken).username)
            }
        }
    }

    @Test fun wechatSignIn() {
        launch().use {
            rule.waitForText("登 录")
            agree()
            rule.onNodeWithContentDescription("微信").performClick()
            // Without the WeChat package installed the app stays on login with this toast.
            rule.toast("拉起微信失败，请确认已安装微信")
            rule.waitForText("登 录")
        }
        installWeChat()
        launch().use {
            rule.waitForText("登 录")
            agree()
            rule.onNodeWithContentDescription("微信").performClick()
            rule.waitForText("正在等待微信授权…")
            // Creating WXEntryActivity with the Intent from wxAuthResp hands the code to the app.
            Robolectric.buildActivity(WXEntryActivity::class.java, wxAuthResp("wxc0de")).create()
            rule.waitForText("绑定手机号")
            assertEquals("wechat_web_mobile_wxc0de", server.tokens.getValue(AuthStore.accessToken).username)
        }
    }

    @Test fun languageButtonSwitchesToEnglish() {
        launch().use {
            rule.waitForText("登 录")
            rule.onNodeWithContentDescription("语言").performClick()   // follow system -> Chinese
            rule.waitForText("登 录")
            rule.onNodeWithText("Ulnvault·爻荚").assertExists()   // the app's name, as elsewhere
            rule.onNodeWithContentDescription("语言").performClick()   // -> English
            rule.waitForText("Sign up")
            rule.onNodeWithText("Ulnvault").assertExists()
            rule.onNodeWithContentDescription("Language").assertExists()
        }
    }

    /**
     * A main-frame GET redirect with no headers, enough for the client to see the redirect URL.
     */
    private fun request(url: Uri) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The WeChat app, as the SDK checks for it: the package signed with WeChat's certificate. */
    private fun installWeChat() {
        // Reads, from a private static field, the signature the SDK checks an installed WeChat
        // package against, so the package below passes that check.
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // Registers com.tencent.mm with Robolectric's package manager, signed with that value.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(sig))
        })
    }

    /** WeChat's answer to the sign-in request, as WeChat delivers it to the app's WXEntryActivity. */
    private fun wxAuthResp(code: String): Intent {
        // The checksum is derived from content, sdk and pkg, and the same values go into the
        // extras, so any change to one must go through both.
        val content = "weixin://sendresp?appid=${WeChatConfig.wechatAppId}"
        val pkg = "com.tencent.mm"
        val sdk = 638067200
        // MD5 over characters 1 to 8 of the joined string, hex-encoded in lowercase and sent as
        // bytes.
        val checksum = MessageDigest.getInstance("MD5").digest(("$content$sdk${pkg}mMcShCsTr").substring(1, 9).toByteArray())
            .joinToString("") { "%02x".format(it) }.toByteArray()
        // The response carries the code with errCode 0 and state s, written into the bundle by
        // toBundle.
        val bundle = Bundle().also { SendAuth.Resp().apply { this.code = code; errCode = 0; state = "s" }.toBundle(it) }
        return Intent(ApplicationProvider.getApplicationContext(), WXEntryActivity::class.java).putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", pkg)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_checksum", checksum)
    }
}
