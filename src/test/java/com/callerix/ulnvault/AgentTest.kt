/*
 * Robolectric UI tests for local UlnClaw sessions, run through MainActivity against the shared
 * in-process server. Each test opens the UlnClaw tab, creates a session, picks a key and a model,
 * then checks screen text, the server's keys and shares, the persisted session messages and files
 * under filesDir/zclaw. The helpers run in a fixed order: newSession first, then
 * chooseKeyAndModel, because the key picker lives on the new session's setup screen.
 */
package com.callerix.ulnvault

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.data.store.SecureStore
import com.callerix.ulnvault.stub.ApiKey
import com.callerix.ulnvault.stub.User
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Robolectric's default screen size: the key dialog holds a text field (see PHONE)
@RunWith(RobolectricTestRunner::class)
class AgentTest {
    @get:Rule val rule = appRule()

    /**
     * Blocks the test thread while the stored "local-zclaw" sessions are read, then flattens every
     * session's messages into one list.
     */
    private fun savedMessages() = runBlocking { ZClawApi.getSessions("local-zclaw").flatMap { it.messages } }

    /** A new local session, opened from the UlnClaw tab. */
    private fun newSession() {
        rule.openTab("UlnClaw")
        // Waiting for the engine card first ensures the tab has rendered before the new-session
        // button is tapped.
        rule.waitForText("纯 Kotlin 兼容引擎")
        rule.onNodeWithContentDescription("新建会话").performClick()
        // Returns only once the setup screen of the new session is showing.
        rule.waitForText("配置本机 UlnClaw")
    }

    /** Picks [user]'s only key from the list and the model [model] from the picker. */
    private fun chooseKeyAndModel(model: String = "qwen/qwen-max") {
        rule.click("选择 API Key")
        rule.click("agent-key")
        rule.waitForText(model)
        rule.click(model)
        rule.await { rule.onAllNodes(hasContentDescription("发送")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Registers one key named "agent-key" with the secret "sk-agent-<user id>". Ids grow from 5000
     * with the list size, so with two keys already present the new id is 5002.
     */
    private fun userWithKey(): User = newUser().also { server.keys += ApiKey(server.keys.size + 5000, it, "agent-key", "sk-agent-" + it.id) }

    @Test fun engineCardAndSessions() {
        // The app must still open the tab and manage sessions with this unparsable instance list
        // in the store.
        SecureStore.putString("zclaw_instances", "[{\"id\":")   // a damaged instance list
        launch(newUser()).use {
            newSession()
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("会话 1")
            rule.onNodeWithContentDescription("删除会话").performClick()
            rule.waitForText("还没有会话")
        }
        assertEquals("[{\"id\":", SecureStore.getString("zclaw_instances"))   // not written over
    }

    /**
     * An unknown key yields no models, so the auto-create path is taken, and it must create
     * exactly one key for this user. Reopening the session then shows "key name · model", which
     * proves the choice was saved with the session.
     */
    @Test fun keyAndModelAreRememberedForTheSession() {
        val user = newUser()
        launch(user).use {
            newSession()
            rule.onNodeWithContentDescription("发送").assertIsNotEnabled()
            rule.click("手动填写")
            rule.onNode(hasSetTextAction()).performTextInput("sk-unknown")
            rule.click("确定")
            rule.waitForText("该 Key 未返回可用模型")
            rule.click("自动创建 Key")
            rule.waitForText("deepseek/deepseek-chat")
            assertEquals(listOf("ulnclaw-auto"), server.keys.filter { it.owner == user }.map { it.name })
            rule.click("deepseek/deepseek-chat")
            rule.onNodeWithContentDescription("返回").performClick()
            rule.click("会话 1")
            rule.waitForText("ulnclaw-auto · deepseek/deepseek-chat")
        }
    }

    /**
     * A valid secret belonging to another user, typed by hand, still lists that key's models.
     * Choosing a model must put focus on the message input, and no key may be created for the
     * current user.
     */
    @Test fun aKeyEnteredByHandLeavesTheInputToTyping() {
        val owner = userWithKey()
        val user = newUser()
        launch(user).use {
            newSession()
            rule.click("手动填写")
            rule.onNode(hasSetTextAction()).performTextInput("sk-agent-" + owner.id)
            rule.click("确定")
            rule.waitForText("qwen/qwen-max")
            rule.click("qwen/qwen-max")
            rule.onNode(hasSetTextAction()).performClick().assertIsFocused()
            assertTrue(server.keys.none { it.owner == user })   // no key was created for the tap
        }
    }

    /**
     * The first send checks the echoed reply. The second asks for write_file, which must create
     * filesDir/zclaw/note.txt containing "hello". Four saved messages means two user turns and two
     * replies. The last reply reports 5 characters, which is the length of "hello". Reopening the
     * session must show the history again.
     */
    @Test fun sendCallsToolsAndKeepsHistory() {
        launch(userWithKey()).use { scenario ->
            newSession()
            chooseKeyAndModel()
            rule.onNode(hasSetTextAction()).performTextInput("你好")
            rule.onNodeWithContentDescription("发送").performClick()
            // Reply text is looked up among the activity's Android TextViews, not among Compose
            // semantics nodes.
            rule.await { scenario.views<TextView>().map { it.text.toString() }.any { it.contains("你说：你好") } }
            rule.onNode(hasSetTextAction()).performTextInput("请用 write_file path=note.txt content=hello")
            rule.onNodeWithContentDescription("发送").performClick()
            rule.await { scenario.views<TextView>().map { it.text.toString() }.any { it.contains("工具结果") } }
            val file = File(ApplicationProvider.getApplicationContext<android.app.Application>().filesDir, "zclaw/note.txt")
            assertEquals("hello", file.readText())
            // Polled because the messages may be persisted after the reply is already on screen.
            rule.await { savedMessages().size == 4 }
            assertTrue(savedMessages().last().content.contains("wrote 5 characters to note.txt"))
            rule.onNodeWithContentDescription("返回").performClick()
            rule.click("会话 1")
            rule.await { scenario.views<TextView>().map { it.text.toString() }.any { it.contains("你说：你好") } }
        }
    }

    /**
     * Attaches one picked PNG, so the saved reply's table reports one image. A long press on the
     * reply then shares it: the server records one share, and the text sent out contains its
     * /s/<key> link.
     */
    @Test fun attachAnImageAndShareTheReply() {
        val png = pngFile()
        launch(userWithKey()).use { scenario ->
            newSession()
            chooseKeyAndModel()
            rule.onNodeWithContentDescription("图片").performClick()
            scenario.pickFile(png)
            rule.await { rule.onAllNodes(hasContentDescription("待发送图片")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasSetTextAction()).performTextInput("看图")
            rule.onNodeWithContentDescription("发送").performClick()
            rule.await { scenario.views<TextView>().map { it.text.toString() }.any { it.contains("你说：看图") } }
            assertTrue(savedMessages().last().content.contains("| 图片 | 1 |"))
            // Scrolls the list to index 1 so that the reply bubble is composed before the search
            // for it.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
            // Long-clickable nodes other than the text field are message bubbles, and the last one
            // is the reply.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and hasSetTextAction().not())
                .fetchSemanticsNodes().last().let { reply -> rule.onNode(SemanticsMatcher("reply") { it.id == reply.id }) }
                .performSemanticsAction(SemanticsActions.OnLongClick)
            rule.click("分享")
            rule.await { server.shares.isNotEmpty() }
            var shared = ""
            rule.await {
                // The share goes out through a chooser intent, which wraps the real intent in
                // EXTRA_INTENT; the link is in the wrapped intent's EXTRA_TEXT. This is polled
                // because the activity starts only after the server has answered.
                scenario.onActivity { a -> shadowOf(a).nextStartedActivity?.let { shared = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT).orEmpty() } }
                shared.isNotEmpty()
            }
            assertTrue(shared.contains("/s/" + server.shares.keys.single()))
        }
    }

    /**
     * A local session created on the UlnClaw tab must also appear in the chat tab's list and open
     * to the same setup screen.
     */
    @Test fun localSessionsOpenFromTheChatTab() {
        launch(newUser()).use {
            newSession()
            rule.onNodeWithContentDescription("返回").performClick()
            rule.openTab("对话")
            rule.waitForText("会话 1")
            rule.click("会话 1")
            rule.waitForText("配置本机 UlnClaw")
        }
    }
}
