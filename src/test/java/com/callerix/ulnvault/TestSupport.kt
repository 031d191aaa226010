/*
 * Shared setup for the Robolectric UI tests. It holds one StubServer that the app is pointed at,
 * and launch() starts MainActivity in a known session state. ComposeTestRule extensions poll while
 * running the main looper, click and type by text or field index, and check toasts. Scenario
 * extensions reach the activity to list its Android views or to answer a file picker.
 */
package com.callerix.ulnvault

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.PrivacyConsentStore
import com.callerix.ulnvault.stub.StubServer
import com.callerix.ulnvault.stub.User
import com.callerix.ulnvault.stub.randomDigits
import com.callerix.ulnvault.stub.randomToken
import kotlinx.coroutines.Dispatchers
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The compose rule for an app started by [launch]. Effects run on the main looper as in the app
 * (the rule's own test dispatcher would resume coroutines on the IO threads they awaited).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): ComposeTestRule = createEmptyComposeRule(Dispatchers.Main)

/**
 * A phone-sized screen, for screens whose controls lie below Robolectric's small default one. Not for
 * a test that shows a text field in a dialog: with a set screen size Robolectric never gets idle there
 * (robolectric/robolectric#8460).
 */
const val PHONE = "+w411dp-h891dp"

/** One stand-in server for the test JVM's sandbox; the app's API root points at it. */
val server: StubServer by lazy {
    // Created on first access. Setting ulnvault.base_url there means that access must come before
    // the app reads the property.
    StubServer(0).also { System.setProperty("ulnvault.base_url", it.url) }
}

/**
 * Starts MainActivity as a phone would, after the stand-in is up; with [user], signed in as that
 * account of the stand-in. Objects such as AuthStore outlive a test under Robolectric, so each start
 * resets the session.
 */
fun launch(user: User? = null, consented: Boolean = true): ActivityScenario<MainActivity> {
    // Read only to force the lazy server into being before MainActivity starts.
    server.port
    // Empty values mean signed out. Otherwise a random token is registered in server.tokens
    // against the user, so the app's calls act as that account.
    if (user == null) AuthStore.setLogin("", "", "")
    else AuthStore.setLogin(randomToken().also { server.tokens[it] = user }, user.id.toString(), user.username)
    // Clears state a previous test may have left in these process-wide stores.
    AuthStore.setNeedPhone(false)
    AuthStore.cancel2FALogin()
    if (consented) PrivacyConsentStore.accept() else PrivacyConsentStore.restore()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A new account of the stand-in, with a phone number unless [phone] is empty. */
fun newUser(password: String = "password123", phone: String = randomDigits(11)): User =
    server.createUser("u" + randomToken(8), password, phone)

/** Waits for [condition], running what the app posts to the main looper meanwhile (its coroutines among them). */
fun ComposeTestRule.await(timeoutMs: Long = 5_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); condition() }

/** Opens a tab of the bottom bar once the main screen shows. */
fun ComposeTestRule.openTab(label: String) {
    await { onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(label) and isSelectable()).performClick()
}

/** Scrolled into view where the screen scrolls. */
fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

/**
 * onNodeWithText matches the whole text and needs exactly one such node.
 */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).shown().performClick()

/** Types into the i-th text field on screen, replacing what it holds. */
fun ComposeTestRule.type(i: Int, text: String) =
    onAllNodes(hasSetTextAction())[i].run { shown(); performTextClearance(); performTextInput(text) }

fun ComposeTestRule.toast(text: String) = try {
    // Only the latest toast is compared, so a later toast hides an earlier one.
    await { ShadowToast.getTextOfLatestToast() == text }
} catch (e: Throwable) {
    // Turns the wait's timeout into a failure that names both texts.
    throw AssertionError("expected the toast \"$text\", the last one was \"${ShadowToast.getTextOfLatestToast()}\"", e)
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000): SemanticsNodeInteractionCollection {
    // Matches by substring and returns the collection so a caller can pick one, as with onFirst.
    await(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = true))
}

/** The app's Android views of type [T], on the activity's window (text and web views that Compose hosts). */
inline fun <reified T : View> ActivityScenario<MainActivity>.views(): List<T> {
    var all = emptyList<View>()
    // onActivity runs on the main thread; the list is collected there and filtered here.
    onActivity { all = viewTree(it.window.decorView) }
    return all.filterIsInstance<T>()
}

/**
 * Depth first, each view before its children, with v itself first.
 */
fun viewTree(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewTree(g.getChildAt(it)) } } ?: emptyList())

/** Answers the system picker the app started (image or document) with [file]. */
fun ActivityScenario<MainActivity>.pickFile(file: File) = onActivity { a ->
    val started = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** A small PNG image on disk. */
fun pngFile(): File = File.createTempFile("photo", ".png").apply {
    // A blank 40 by 30 ARGB bitmap written out as PNG.
    outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}
