/*
 * Robolectric tests at phone size for the first screens: the privacy-consent gate, the
 * legal-document viewer and the bottom navigation bar. Consent lives in
 * PrivacyConsentStore.agreed. launch(consented = false) starts without it so that the consent
 * dialog appears, and the last test launches a signed-in user instead.
 */
package com.callerix.ulnvault

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.callerix.ulnvault.data.store.PrivacyConsentStore
import com.callerix.ulnvault.ui.i18n.AppLang
import com.callerix.ulnvault.ui.i18n.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AppStartTest {
    @get:Rule val rule = appRule()

    /**
     * After agreeing, the dialog must stay gone across recreate, which shows that consent is read
     * back from the store and not from activity state.
     */
    @Test fun consentIsAskedOnceThenStored() {
        launch(consented = false).use { scenario ->
            rule.waitForText("欢迎使用")
            rule.onNodeWithText("同意并继续").performClick()
            rule.waitForIdle()
            assertTrue(PrivacyConsentStore.agreed.value)
            assertEquals(0, rule.onAllNodes(hasText("同意并继续")).fetchSemanticsNodes().size)
            scenario.recreate()
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodes(hasText("同意并继续")).fetchSemanticsNodes().size)
        }
    }

    /**
     * Disagreeing first asks for confirmation. Confirming must finish the activity and leave
     * agreed false.
     */
    @Test fun disagreeAsksThenClosesTheApp() {
        launch(consented = false).use { scenario ->
            lateinit var activity: MainActivity
            // The activity is captured up front so that isFinishing can be read after the exit.
            scenario.onActivity { activity = it }
            rule.waitForText("不同意并退出")
            rule.onNodeWithText("不同意并退出").performClick()
            rule.onNodeWithText("确认退出").assertExists()
            rule.onNodeWithText("退出").performClick()
            rule.waitForIdle()
            assertFalse(PrivacyConsentStore.agreed.value)
            assertTrue(activity.isFinishing)
        }
    }

    @Test fun legalDocumentFollowsTheLanguage() {
        launch(consented = false).use { scenario ->
            rule.waitForText("查看").onFirst().onChildAt(0).performSemanticsAction(SemanticsActions.OnClick)   // 《用户协议》
            rule.await { webViewData(scenario).contains("使用 Ulnvault 即表示您同意本协议") }
        }
        // Switching the language between launches must make the viewer load the English document.
        // Child 1 is the privacy-policy link.
        Lang.setMode(AppLang.EN)
        launch(consented = false).use { scenario ->
            rule.waitForText("View").onFirst().onChildAt(1).performSemanticsAction(SemanticsActions.OnClick)   // 《Privacy Policy》
            rule.await { webViewData(scenario).contains("Privacy Policy") }
        }
    }

    @Test fun bottomBarSwitchesTabs() {
        launch(newUser()).use {
            for (tab in listOf("对话", "UlnClaw", "订阅", "令牌", "我的")) {
                // Each label must match a selectable node, and clicking it must leave that tab
                // selected.
                rule.onNode(hasText(tab) and isSelectable()).performClick().assertIsSelected()
            }
        }
    }

    /**
     * Reads what Robolectric recorded for the first WebView's last loadDataWithBaseURL call. It
     * returns an empty string when there is no WebView or nothing has loaded yet, so await keeps
     * polling until content arrives.
     */
    private fun webViewData(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): String {
        var data = ""
        scenario.views<WebView>().firstOrNull()?.let { data = shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty() }
        return data
    }
}
