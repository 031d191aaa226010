/*
 * Robolectric tests at phone size for subscription plans, wallet top-up, Play point packs and
 * redeem codes. Payments are only driven to the unpaid end. The Alipay SDK route fails with a
 * toast, and each web route opens a browser URL, which is read from the next started activity.
 * Orders therefore stay "pending" on the server, and tests check the screen, the toasts and the
 * server's orders, purchases and quota.
 */
package com.callerix.ulnvault

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.data.billing.IapManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PaymentsTest {
    @get:Rule val rule = appRule()

    /** The browser page the app opened for a web payment. */
    private fun openedUrl(scenario: ActivityScenario<MainActivity>): String {
        var url = ""
        rule.await {
            // Looks only at ACTION_VIEW intents started through the application, and polls until
            // one carries a URL.
            scenario.onActivity { a -> shadowOf(a.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.let { url = it.dataString.orEmpty() } }
            url.isNotEmpty()
        }
        return url
    }

    /** Alipay's SDK answers at once here (no Alipay app): the payment ends unpaid. */
    private fun alipayFails() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))   // the SDK refuses repeats within 3 s
        // The failure toast starts with this prefix, followed by a code in parentheses.
        rule.await { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("支付失败 (") }
    }

    /**
     * A plan card must show its period, reset rule and purchase limit with zero purchases made.
     * Tapping the card opens details with the price per period.
     */
    @Test fun plansAndTheirDetails() {
        launch(newUser()).use {
            rule.openTab("订阅")
            rule.waitForText("暂无订阅")
            rule.waitForText("基础月卡")
            rule.onNodeWithText("/30天").assertExists()
            rule.onNodeWithText("额度重置：每月重置").assertExists()
            rule.onNodeWithText("限购 1 次（已购 0 次）").assertExists()
            rule.click("基础月卡")
            rule.waitForText("¥19.90 / 30天")
            rule.click("关闭")
        }
    }

    @Test fun subscribeRunsToTheUnpaidEndAndLimitsHold() {
        val user = newUser()
        launch(user).use { scenario ->
            rule.openTab("订阅")
            rule.waitForText("基础月卡")
            // The first plan's subscribe button is used twice, once for each payment route, so the
            // user ends up with two orders.
            rule.onAllNodes(hasText("立即订阅") and hasClickAction())[0].shown().performClick()
            rule.click("支付宝（推荐）")
            alipayFails()
            rule.onAllNodes(hasText("立即订阅") and hasClickAction())[0].shown().performClick()
            rule.click("易支付 · 支付宝")
            assertTrue(openedUrl(scenario).contains("/pay/alipay?trade_no="))
            assertEquals(listOf("pending", "pending"), server.orders.filter { it.owner == user }.map { it.status })
        }
        // Two recorded purchases exceed the plan's limit of one, so the next launch must show the
        // limit reached and a disabled button.
        server.purchases += user to 2
        launch(user).use {
            rule.openTab("订阅")
            rule.waitForText("已达上限")
            rule.onNode(hasText("已达上限") and hasClickAction()).assertIsNotEnabled()
        }
    }

    @Test fun pointPacksNeedPlay() {
        launch(newUser()).use { scenario ->
            rule.openTab("订阅")
            rule.waitForText("基础月卡")
            // without Play's product details no pack is offered, and a purchase is refused
            assertEquals(0, rule.onAllNodes(hasText("算力点充值")).fetchSemanticsNodes().size)
            // Buying directly without Play's product details must be refused with a toast.
            scenario.onActivity { IapManager.purchase(it, "points_s") }
            rule.toast("Google Play 暂不可用")
        }
    }

    @Test fun walletQuotesAndPaysToTheUnpaidEnd() {
        val user = newUser().apply {
            quota = 1_234_567
            // The subscription ends 86,400 seconds (one day) after now in Unix seconds, so the
            // plan counts as active.
            subscriptionPlan = server.plans[0]; subscriptionEnd = System.currentTimeMillis() / 1000 + 86_400
        }
        launch(user).use { scenario ->
            rule.openTab("我的")
            rule.click("我的钱包")
            rule.waitForText("1,234,567")
            rule.waitForText("基础月卡")   // the active plan
            rule.onNodeWithText("套餐优先，用完再扣钱包").assertExists()
            rule.onNode(hasText("5,000,000") and hasClickAction()).shown().performClick()   // the 10-unit amount
            rule.waitForText("¥72.00")
            rule.click("支付宝支付")
            alipayFails()
            rule.click("通过 微信 支付（网页）")
            assertTrue(openedUrl(scenario).contains("/pay/wxpay?trade_no="))
            // a pull on the wallet shows the stand-in's new balance and both orders in the history, unpaid
            user.quota = 7_654_321
            rule.onNodeWithText("钱包余额").shown()
            rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            rule.waitForText("7,654,321")
            rule.await { rule.onAllNodes(hasText("待支付")).fetchSemanticsNodes().size == 2 }
        }
    }

    @Test fun redeemCodes() {
        val user = newUser().apply { quota = 0 }
        // The code is worth 1,000 points and can be used only once.
        server.redeemCodes["GIFT-1000"] = 1_000
        launch(user).use {
            rule.openTab("我的")
            rule.click("我的钱包")
            rule.waitForText("兑换码")
            rule.click("兑换")
            rule.waitForText("请输入兑换码")
            // Types into the first text field on screen.
            rule.type(0, "GIFT-1000")
            rule.click("兑换")
            rule.toast("兑换成功！已到账 1,000 算力点")
            // The server-side user's quota must be credited, not only the toast shown.
            assertEquals(1_000, user.quota)
            rule.type(0, "GIFT-1000")
            rule.click("兑换")
            // A second use of the same code must be rejected.
            rule.waitForText("兑换码无效或已被使用")
        }
    }
}
