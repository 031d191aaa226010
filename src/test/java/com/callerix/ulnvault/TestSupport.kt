package com.callerix.ulnvault

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.PrivacyConsentStore
import com.callerix.ulnvault.stub.StubServer

/** One stand-in server for the test JVM's sandbox; the app's API root points at it. */
val server: StubServer by lazy {
    StubServer(0).also { System.setProperty("ulnvault.base_url", it.url) }
}

/**
 * Starts MainActivity as a phone would, after the stand-in is up. Objects such as AuthStore outlive a
 * test under Robolectric, so each start resets the session; [loggedIn] and [consented] set it up.
 */
fun launch(loggedIn: Boolean = false, consented: Boolean = true): ActivityScenario<MainActivity> {
    server.port
    if (loggedIn) AuthStore.setLogin("test-token", "1", "alice") else AuthStore.setLogin("", "", "")
    if (consented) PrivacyConsentStore.accept() else PrivacyConsentStore.restore()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000): SemanticsNodeInteractionCollection {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = true))
}
