/*
 * Robolectric tests of cloud chat at phone size. Each test seeds the server with a user, the
 * tenant "t-<id>" and a session holding one user/assistant exchange, then launches as that user.
 * The checks cover the conversation list, streaming a reply, attaching an image, copying a bubble
 * and clearing everything, against both the screen and the server's recorded messages.
 */
package com.callerix.ulnvault

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.stub.CloudSession
import com.callerix.ulnvault.stub.User
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ChatTest {
    @get:Rule val rule = appRule()

    private fun userWithSession(title: String = "周报"): Pair<User, CloudSession> {
        val user = newUser().apply { tenants += "t-${id}" }
        // Session ids start at 100 plus the current count. The two seeded messages mean one send
        // brings the total to exactly 4, which the tests wait for.
        val session = CloudSession(server.cloudSessions.size + 100L, user, "t-${user.id}", title, "stub-model")
            .apply { messages += "user" to "你好"; messages += "assistant" to "你好！有什么可以帮你？" }
        server.cloudSessions += session
        return user to session
    }

    private fun open(scenario: ActivityScenario<MainActivity>, title: String) {
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
        // Returns once the seeded assistant text appears in a TextView, meaning the history has
        // loaded.
        rule.await { scenario.views<TextView>().any { it.text.toString() == "你好！有什么可以帮你？" } }
    }

    @Test fun listsConversationsOrTheEmptyState() {
        // A user without sessions sees the empty state. A second launch, for a user with one
        // session, must list its title and model name.
        launch(newUser()).use { rule.waitForText("暂无对话") }
        val (user, _) = userWithSession("旅行计划")
        launch(user).use { rule.waitForText("旅行计划"); rule.onNodeWithText("stub-model").assertExists() }
    }

    @Test fun sendStreamsAReplyRenderedAsMarkdown() {
        val (user, session) = userWithSession()
        launch(user).use { scenario ->
            open(scenario, "周报")
            rule.onNodeWithText("stub-model").assertExists()
            rule.onNodeWithContentDescription("发送").performClick()
            rule.waitForIdle()
            assertEquals(2, session.messages.size)   // an empty input sends nothing
            rule.onNode(hasSetTextAction()).performTextInput("总结一下")
            rule.onNodeWithContentDescription("发送").performClick()
            // Waits both for the server to record the two new messages and for the echoed reply to
            // render.
            rule.await { session.messages.size == 4 && scenario.views<TextView>().any { it.text.contains("你说：总结一下") } }
            rule.waitForText("思考中")
            val table = scenario.views<TextView>().first { it.text.contains("你说：总结一下") }
            var screen = 0
            scenario.onActivity { screen = it.window.decorView.width }
            assertTrue(table.width > screen * 0.8)   // a table takes the full width
            assertTrue(session.messages.last().second.contains("| 消息 | 3 |"))   // the three messages sent
        }
    }

    @Test fun attachAnImage() {
        val (user, session) = userWithSession()
        val png = pngFile()
        launch(user).use { scenario ->
            open(scenario, "周报")
            rule.onNodeWithContentDescription("选择图片").performClick()
            scenario.pickFile(png)
            rule.await { rule.onAllNodes(hasContentDescription("待发送图片")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("发送").performClick()
            rule.await { session.messages.size == 4 }
            // The reply's table counts the one attached image.
            assertTrue(session.messages.last().second.contains("| 图片 | 1 |"))
        }
    }

    @Test fun longPressCopiesABubble() {
        val (user, _) = userWithSession()
        launch(user).use { scenario ->
            open(scenario, "周报")
            // Index 1 of the long-clickable nodes is the assistant bubble, which follows the
            // user's bubble. Copying must put exactly its text on the clipboard.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))[1].performSemanticsAction(SemanticsActions.OnLongClick)
            rule.onNodeWithText("复制").performClick()
            var clip = ""
            scenario.onActivity { clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
            assertEquals("你好！有什么可以帮你？", clip)
        }
    }

    @Test fun clearAllDeletesEveryConversation() {
        val (user, _) = userWithSession("待清理")
        launch(user).use {
            rule.waitForText("待清理")
            rule.onNodeWithContentDescription("全部清理").performClick()
            rule.waitForText("暂无对话")
            // Clearing must delete the sessions on the server too, not only from the list.
            assertTrue(server.cloudSessions.none { it.owner == user })
        }
    }
}
