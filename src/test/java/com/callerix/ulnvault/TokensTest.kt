/*
 * Robolectric Compose tests of the app's 令牌 tab. Each test starts from a fresh user and checks
 * both the screen and what ends up in server.keys. addKey puts keys into that list before launch,
 * so a test can begin with keys the app never created.
 */
package com.callerix.ulnvault

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.callerix.ulnvault.stub.ApiKey
import com.callerix.ulnvault.stub.User
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TokensTest {
    @get:Rule val rule = appRule()

    /**
     * Seeded ids start at keys.size + 1000. The key text ends in the name, so the copy test can
     * compare the clipboard with the exact full key.
     */
    private fun addKey(user: User, name: String) =
        ApiKey(server.keys.size + 1000, user, name, "sk-full-secret-$name").also { server.keys += it }

    @Test fun listsKeysOrTheEmptyState() {
        launch(newUser()).use {
            rule.openTab("令牌")
            rule.waitForText("暂无令牌")
        }
        val user = newUser()
        addKey(user, "work")
        // One seeded key: ApiKey starts at status 1, and every key is served with unlimited_quota
        // true, hence 启用 and 无限额度.
        launch(user).use {
            rule.openTab("令牌")
            rule.waitForText("work")
            rule.onNodeWithText("启用").assertExists()
            rule.onNodeWithText("无限额度").assertExists()
        }
    }

    @Test fun createKeepsTheDialogOnFailure() {
        val user = newUser()
        launch(user).use {
            rule.openTab("令牌")
            rule.waitForText("暂无令牌")
            rule.onNodeWithContentDescription("创建令牌").performClick()
            // A click on 创建 with the name still empty must give the 创建失败 toast and leave the
            // dialog open for a retry.
            rule.onNodeWithText("创建").performClick()
            rule.await { ShadowToast.getTextOfLatestToast() == "创建失败" }
            rule.onNode(hasSetTextAction()).performTextInput("laptop")
            rule.onNodeWithText("创建").performClick()
            rule.waitForText("laptop")
            // No node with a set-text action left means the dialog closed. The assert below shows
            // that the failed attempt stored no key.
            rule.await { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("laptop"), server.keys.filter { it.owner == user }.map { it.name })
        }
    }

    @Test fun copyPutsTheFullKeyOnTheClipboard() {
        val user = newUser()
        val key = addKey(user, "ci")
        launch(user).use {
            rule.openTab("令牌")
            rule.waitForText("复制 Key")
            // Listed keys are masked (first five characters, ****, last four), so a full key on
            // the clipboard means it was fetched whole.
            rule.onNodeWithText("复制 Key").performClick()
            val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            rule.await { clipboard.primaryClip?.getItemAt(0)?.text == key.key }
        }
    }

    @Test fun disableEnableAndDelete() {
        val user = newUser()
        val key = addKey(user, "phone")
        launch(user).use {
            rule.openTab("令牌")
            rule.waitForText("phone")
            // Matching only clickable nodes keeps the toggle apart from a status label with the
            // same word. Status 2 is disabled and 1 is enabled.
            rule.onNode(hasText("禁用") and hasClickAction()).performClick()
            rule.await { key.status == 2 && rule.onAllNodes(hasText("启用") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("启用") and hasClickAction()).performClick()
            rule.await { key.status == 1 }
            rule.onNodeWithText("删除").performClick()
            rule.waitForText("暂无令牌")
            assertEquals(emptyList<ApiKey>(), server.keys.filter { it.owner == user })
        }
    }
}
