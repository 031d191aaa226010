/*
 * Bundles the coroutine scope and six state holders into a no-argument callback whose every call
 * forwards them to doSetup.
 */
package com.callerix.ulnvault.ui.screens

/**
 * Keeps references to the shared MutableState objects, so doSetup works on the screen's live
 * state.
 */
internal class SetupTwoFAAction(private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val err: androidx.compose.runtime.MutableState<String?>, private val info: androidx.compose.runtime.MutableState<String?>, private val secret: androidx.compose.runtime.MutableState<String>, private val backupCodes: androidx.compose.runtime.MutableState<List<String>>, private val codesShown: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Err and info share a type, so swapping them here would compile silently.
        doSetup(scope, busy, err, info, secret, backupCodes, codesShown)
    }
}
