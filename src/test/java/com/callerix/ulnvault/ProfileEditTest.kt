/*
 * Drives the profile edit page against the StubServer. Each test makes a fresh account, opens the
 * page signed in as it and works one row through the UI. The outcome is checked on the server's
 * User object. Codes the app requests are read back from the server's smsCodes and emailCodes
 * maps. Text fields are addressed by their index on screen.
 */
package com.callerix.ulnvault

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.stub.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's default screen size: the edit dialogs hold text fields (see PHONE)
@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {
    @get:Rule val rule = appRule()

    /**
     * Launches signed in, opens the profile tab and taps the username to reach the edit page.
     * Waiting for the password row shows that page is up. The scenario is returned for the caller
     * to close with use.
     */
    private fun openEdit(user: User): ActivityScenario<MainActivity> = launch(user).also {
        rule.openTab("我的")
        rule.waitForText(user.username)
        rule.onNodeWithText(user.username).performClick()
        rule.waitForText("登录密码")
    }

    /**
     * Keys are country code, colon, phone, the same form as the literal CN:13511112222 lookups
     * below. The value is null until the app has asked for a code for that number.
     */
    private fun smsFor(user: User) = server.smsCodes["${user.countryCode}:${user.phone}"]

    @Test fun nicknameAndPresetAvatar() {
        val user = newUser()
        openEdit(user).use {
            rule.click("昵称")
            rule.onNode(hasSetTextAction()).performTextInput("一二三四五六七八九十一二三四五六七八九十一")   // 21: refused whole
            // performTextInput adds to what the field holds, so the await below passes only if the
            // 21-character text left the field empty.
            rule.onNode(hasSetTextAction()).performTextInput("新昵称")
            rule.click("保存")
            rule.await { user.displayName == "新昵称" }
            rule.click("头像")
            // The first node showing this emoji is the preset picked, which the server records as
            // preset:2.
            rule.waitForText("🌿").onFirst().performClick()
            rule.await { user.avatarUrl == "preset:2" }
            // Back on the profile page, both the new nickname and the chosen emoji must show.
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("新昵称")
            rule.waitForText("🌿")
        }
    }

    @Test fun changePhoneInTwoSteps() {
        val user = newUser()
        val oldPhone = user.phone
        openEdit(user).use {
            rule.click("手机号")
            rule.click("获取验证码")
            rule.await { smsFor(user) != null }
            // Picks a code that cannot match: 111111 if the real one is 000000, otherwise 000000.
            // This makes the error text below certain.
            rule.type(0, if (smsFor(user) == "000000") "111111" else "000000")
            rule.click("下一步")
            rule.waitForText("验证码错误或已过期")
            rule.type(0, smsFor(user)!!)
            rule.click("下一步")
            // Step 2 has field 0 for the new number and field 1 for its code.
            rule.waitForText("第 2 步")
            rule.type(0, "13511112222")
            rule.click("获取验证码")
            rule.await { server.smsCodes["CN:13511112222"] != null }
            rule.type(1, server.smsCodes.getValue("CN:13511112222"))
            rule.click("确认更换")
            rule.await { user.phone == "13511112222" }
            assertTrue(oldPhone != user.phone)
        }
    }

    @Test fun bindEmailWithACode() {
        val user = newUser()
        openEdit(user).use {
            rule.click("邮箱")
            rule.type(0, "not-an-address")
            rule.click("获取")
            rule.waitForText("请输入正确的邮箱地址")
            rule.type(0, "me@example.com")
            rule.click("获取")
            rule.await { server.emailCodes["me@example.com"] != null }
            rule.type(1, server.emailCodes.getValue("me@example.com"))
            rule.click("确认更换")
            rule.await { user.email == "me@example.com" }
        }
    }

    @Test fun resetPasswordBySms() {
        val user = newUser()
        openEdit(user).use {
            rule.click("登录密码")
            rule.click("获取验证码")
            rule.await { smsFor(user) != null }
            rule.type(0, smsFor(user)!!)
            rule.type(1, "new-password-1")
            rule.type(2, "new-password-2")
            rule.click("确认重置")
            rule.waitForText("两次输入的新密码不一致")
            rule.type(2, "new-password-1")
            rule.click("确认重置")
            rule.await { user.password == "new-password-1" }
        }
        // Runs after the scenario is closed: a direct AuthStore.login with the new password must
        // succeed, so the server took it and not only the UI.
        assertTrue(runBlocking { AuthStore.login(user.username, "new-password-1") }.isSuccess)
    }

    @Test fun accountWithoutPhoneIsSentToBinding() {
        val user = newUser()
        openEdit(user).use {
            // Clearing the phone on the server's record after the page opened turns the next code
            // request away, and that sends the app to the binding page.
            user.phone = ""
            rule.click("登录密码")
            rule.click("获取验证码")
            rule.waitForText("绑定手机号")
        }
    }
}
