/*
 * Checks the profile tab's features end to end. These cover the account card and check-in, theme
 * and language, logout, account deletion, the encrypted session backup, invites, complaints and
 * two-factor setup. Each test launches signed in as a fresh StubServer account and drives the UI.
 * It then checks the server's records, the app's stores or ZClawApi directly. Server-issued codes
 * are read back from the server's maps, and deliberately wrong codes are chosen so they can never
 * equal the real one.
 */
package com.callerix.ulnvault

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.data.ZClawMessage
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.SecureStore
import com.callerix.ulnvault.stub.totp
import com.callerix.ulnvault.ui.theme.ThemeStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Robolectric's default screen size: the profile's dialogs hold text fields (see PHONE)
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = appRule()

    private fun openProfile() = rule.openTab("我的")

    @Test fun accountCardStatsAndCheckIn() {
        // These figures are set on the server before launch so the card shows them. The expected
        // strings use grouping commas: 1_000_000 shows as 1,000,000.
        val user = newUser().apply { displayName = "小明"; quota = 1_000_000; usedQuota = 2_345; requestCount = 7; avatarUrl = "preset:1" }
        launch(user).use {
            openProfile()
            rule.waitForText("小明")
            rule.onNodeWithText("未订阅").assertExists()
            rule.onNodeWithText("1,000,000").assertExists()
            rule.onNodeWithText("2,345").assertExists()
            rule.onNodeWithText("7").assertExists()
            rule.onNodeWithText("🐳").assertExists()
            rule.click("每日签到")
            rule.toast("签到成功")
            rule.waitForText("今日已签到 ✓")
            // Check-in raises quota on the server, and the card must then show the new total in
            // the same grouped form.
            assertTrue(user.quota > 1_000_000)
            rule.waitForText(String.format("%,d", user.quota))
        }
        launch(user).use {
            openProfile()
            rule.click("每日签到")
            rule.toast("今日已签到")   // the stand-in's refusal of a second check-in the same day
        }
    }

    @Test fun themeAndLanguagePersist() {
        launch(newUser()).use {
            openProfile()
            rule.click("主题切换")
            rule.click("深空紫")
            // Theme 深空紫 has id 1. The choice is live in ThemeStore and also stored in SecureStore
            // under theme_id.
            rule.await { ThemeStore.current.value.id == 1 }
            assertEquals(1, SecureStore.getInt("theme_id"))
            // The text is matched as a substring, so the row is found whatever else its text
            // carries.
            rule.onNode(hasText("语言", substring = true)).shown().performClick()
            rule.click("English")
            // The English check-in label shows the language switched without a restart.
            rule.waitForText("Daily Check-in")
        }
    }

    @Test fun logoutEndsTheSession() {
        launch(newUser()).use {
            openProfile()
            // The token is kept so the check below can show that logout made the server forget it.
            val token = AuthStore.accessToken
            rule.click("退出登录")
            rule.click("确认退出")
            rule.waitForText("登 录")
            assertFalse(server.tokens.containsKey(token))
        }
    }

    @Test fun deleteAccountThroughAllSteps() {
        val user = newUser()
        launch(user).use {
            openProfile()
            rule.click("注销账号")
            // Ticks the step's only toggle; the next step takes the typed confirmation word.
            rule.onNode(isToggleable()).performClick()
            rule.click("下一步")
            rule.type(0, "注销")
            rule.click("下一步")
            // Reaching the code step makes the app request a deletion code, which the server keeps
            // per User in deleteCodes.
            rule.await { server.deleteCodes[user] != null }
            rule.waitForText("验证码已发送至")
            // Types 000000 unless that is the real code, then 111111. The wrong code is only
            // turned down at the final confirm.
            rule.type(0, "000000".takeIf { it != server.deleteCodes[user] } ?: "111111")
            rule.click("下一步")
            rule.click("确认注销")
            rule.waitForText("验证码错误")
            rule.type(0, server.deleteCodes.getValue(user))
            rule.click("下一步")
            rule.click("确认注销")
            rule.waitForText("登 录")
            assertFalse(user in server.users)
        }
    }

    @Test fun encryptedBackupExportAndImport() {
        val file = File.createTempFile("sessions", ".bak")
        launch(newUser()).use { scenario ->
            runBlocking {
                // Seeds one instance holding one session with one message, straight through
                // ZClawApi, so the export has exactly that to carry.
                val inst = ZClawApi.createInstance(0, "", "m")
                val s = ZClawApi.createSession(inst.id, "会话 1", "m")
                ZClawApi.saveMessage(inst.id, s.id, ZClawMessage(1, "user", "备份我"))
            }
            openProfile()
            rule.click("导出本机会话")
            rule.type(0, "secret1"); rule.type(1, "secret2")
            rule.onNodeWithText("选择保存位置").assertIsNotEnabled()   // mismatched
            rule.type(0, "abc"); rule.type(1, "abc")
            // abc (3 characters) keeps the button off while secret1 (7) is accepted, so the
            // minimum length lies between 4 and 7.
            rule.onNodeWithText("选择保存位置").assertIsNotEnabled()   // too short
            rule.type(0, "secret1"); rule.type(1, "secret1")
            rule.click("选择保存位置")
            // Answers the save-location picker with the temp file, into which the app writes the
            // export.
            scenario.pickFile(file)
            rule.toast("导出成功")
            assertTrue(file.length() > 0)
            // Empties the store so the import lands in nothing and its counts are exactly what the
            // backup holds.
            runBlocking { ZClawApi.getInstances().forEach { ZClawApi.deleteInstance(it.id) } }

            rule.click("导入本机会话")
            rule.type(0, "wrong-pass")
            rule.click("选择备份文件")
            scenario.pickFile(file)
            rule.toast("口令错误或文件已损坏")
            // Copies the backup with bytes 11 to 14 set to zero (fill's end index 15 is
            // exclusive). With wrong-pass still typed, the toast is about the iteration count, so
            // that check comes before the passphrase.
            val damaged = File.createTempFile("damaged", ".bak").apply { writeBytes(file.readBytes().apply { fill(0, 11, 15) }) }
            rule.click("选择备份文件")
            scenario.pickFile(damaged)
            rule.toast("不支持的迭代次数 0")   // a zeroed iteration count
            // With the right passphrase the one session and its one message come back into the
            // emptied store.
            rule.type(0, "secret1")
            rule.click("选择备份文件")
            scenario.pickFile(file)
            rule.toast("已导入 1 个会话、1 条消息")
            val restored = runBlocking { ZClawApi.getInstances().flatMap { ZClawApi.getSessions(it.id) } }
            assertEquals("备份我", restored.single().messages.single().content)
        }
    }

    @Test fun inviteLinkCodeAndCounts() {
        val user = newUser().apply { affCount = 3 }
        launch(user).use { scenario ->
            openProfile()
            rule.click("邀请奖励")
            rule.waitForText(user.affCode)
            rule.onNodeWithText("3 人").assertExists()
            rule.click("复制邀请码")
            var clip = ""
            // onActivity runs on the main thread, so the clip text is passed out through a local
            // var. The first item of the primary clip is the copied code.
            scenario.onActivity { clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
            assertEquals(user.affCode, clip)
        }
    }

    @Test fun complaintIsCheckedSubmittedAndListed() {
        val user = newUser()
        launch(user).use {
            openProfile()
            rule.click("投诉举报")
            rule.waitForText("48 小时内答复")
            rule.type(1, "太短")   // the description (the contact field comes first)
            rule.click("提交")
            // 太短 is 2 characters. The ticket count below stays at 1 only if this attempt was not
            // submitted.
            rule.waitForText("不少于 5 个字")
            rule.type(1, "回答内容有误")   // 6 characters: enough for the app and the stand-in alike
            rule.click("提交")
            rule.waitForText("提交成功")
            // The new ticket is listed as 待受理, and the server holds exactly one for this user.
            rule.waitForText("待受理")
            assertEquals(1, server.tickets.count { it.owner == user })
        }
    }

    @Test fun twoFactorEnableRegenerateDisable() {
        val user = newUser()
        launch(user).use {
            openProfile()
            rule.click("两步验证")
            rule.click("开始设置")
            // Starting setup makes the server store a pending secret and backup codes, which the
            // page then shows.
            rule.await { user.pendingTotpSecret.isNotEmpty() }
            rule.waitForText(user.backupCodes.first())
            // Types a code other than the pending secret's current TOTP: 123456 unless that is the
            // real one, then 654321.
            rule.type(0, "123456".takeIf { it != totp(user.pendingTotpSecret) } ?: "654321")
            rule.click("确认开启")
            rule.waitForText("验证码错误")
            rule.type(0, totp(user.pendingTotpSecret))
            rule.click("确认开启")
            rule.await { user.twoFAEnabled }
            rule.waitForText("已启用")
            // A copy, so the comparison below still sees the old codes whatever happens to the
            // list.
            val old = user.backupCodes.toList()
            // Once enabled, codes come from totpSecret, and regenerating backup codes takes a
            // current one.
            rule.type(0, totp(user.totpSecret))
            rule.click("重新生成备用码")
            rule.await { user.backupCodes.isNotEmpty() && user.backupCodes != old }
            // Disabling is done with one of the new backup codes rather than a TOTP.
            rule.type(0, user.backupCodes.first())
            rule.click("关闭两步验证")
            rule.await { !user.twoFAEnabled }
        }
    }
}
