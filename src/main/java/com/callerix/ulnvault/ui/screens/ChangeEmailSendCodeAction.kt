/*
 * Wraps sendCode as a no-argument function object that onClick can call; each invoke passes along
 * the held state holders themselves, not their values.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChangeEmailSendCodeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val countdown: MutableIntState,
    private val newEmail: MutableState<String>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() { sendCode(scope, busy, countdown, newEmail, err) }
}
