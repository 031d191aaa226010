/*
 * Bundles twelve pieces of screen state into a no-argument callback, and each call forwards them
 * all to doDisable.
 */
package com.callerix.ulnvault.ui.screens

/**
 * As a Function0<Unit>, an instance fits anywhere a () -> Unit handler is expected. It keeps the
 * MutableState objects themselves, so doDisable reads their current values, not copies taken at
 * construction.
 */
internal class DisableTwoFAAction(private val scope: kotlinx.coroutines.CoroutineScope, private val codeInput: androidx.compose.runtime.MutableState<String>, private val err: androidx.compose.runtime.MutableState<String?>, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val info: androidx.compose.runtime.MutableState<String?>, private val secret: androidx.compose.runtime.MutableState<String>, private val backupCodes: androidx.compose.runtime.MutableState<List<String>>, private val codesShown: androidx.compose.runtime.MutableState<Boolean>, private val enabled: androidx.compose.runtime.MutableState<Boolean>, private val locked: androidx.compose.runtime.MutableState<Boolean>, private val backupRemaining: androidx.compose.runtime.MutableIntState, private val loading: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Argument order must match doDisable's parameters. Err and info share a type, as do busy,
        // codesShown, enabled, locked and loading, so a swapped argument would still compile.
        doDisable(scope, codeInput, err, busy, info, secret, backupCodes, codesShown, enabled, locked, backupRemaining, loading)
    }
}
