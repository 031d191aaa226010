/*
 * Wraps submitChangeEmail as a no-argument function object for onClick; each invoke forwards the
 * held scope, state holders and onSuccess callback unchanged.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChangeEmailSubmit(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val newEmail: MutableState<String>,
    private val err: MutableState<String?>,
    private val code: MutableState<String>,
    private val onSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() { submitChangeEmail(scope, busy, newEmail, err, code, onSuccess) }
}
