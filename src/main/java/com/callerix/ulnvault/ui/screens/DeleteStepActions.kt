package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the confirm button for the current step of the account deletion flow. All state is
 * shared through the passed MutableState holders, which the actions below write.
 */
private class DeleteStepActions(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val deleteConfirmWord: String,
    private val deleteStepState: MutableState<Int>,
    private val sendingCodeState: MutableState<Boolean>,
    private val codeCountdownState: MutableState<Int>,
    private val deleteErrState: MutableState<String?>,
    private val maskedPhoneState: MutableState<String>,
    private val showDeleteState: MutableState<Boolean>,
    private val deleteAckState: MutableState<Boolean>,
    private val theme: AppTheme,
    private val deleteCodeState: MutableState<String>,
    private val deletingState: MutableState<Boolean>,
    private val deleteConfirmTextState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val deleteStep by deleteStepState
        val sendingCode by sendingCodeState
        val deleteAck by deleteAckState
        val deleteCode by deleteCodeState
        val deleting by deletingState
        val deleteConfirmText by deleteConfirmTextState
        // Step 1 sends the verification code, step 2 takes the 6-digit code,
        // any later step asks for the typed confirmation word.
        when (deleteStep) {
            1 -> {
                // Keyed only on scope and context, so the action keeps the state holders it saw
                // first. Passing new MutableState instances later would not reach it.
                val onSendDeleteCode = remember(scope, context) {
                    SendDeleteCodeAction(
                        scope = scope,
                        sendingCodeState = sendingCodeState,
                        codeCountdownState = codeCountdownState,
                        deleteErrState = deleteErrState,
                        maskedPhoneState = maskedPhoneState,
                        deleteStepState = deleteStepState,
                        context = context,
                        showDeleteState = showDeleteState,
                    )
                }
                // Disabled while a send is in flight, so one tap cannot fire a second request.
                TextButton(
                    onClick = onSendDeleteCode,
                    enabled = deleteAck && !sendingCode,
                    content = { SendCodeButtonText(theme, sendingCode, deleteAck) },
                )
            }
            2 -> {
                // Moving to step 3 checks nothing remotely, and any six characters enable it. The
                // code stays in deleteCodeState for DeleteAccountAction.
                TextButton(
                    onClick = { deleteStepState.value = 3 },
                    enabled = deleteCode.length == 6,
                    content = { ConfirmCodeButtonText(theme, deleteCode) },
                )
            }
            else -> {
                val onDeleteAccount = remember(scope, context, onLogout) {
                    DeleteAccountAction(
                        scope = scope,
                        deletingState = deletingState,
                        deleteErrState = deleteErrState,
                        context = context,
                        onLogout = onLogout,
                        deleteCodeState = deleteCodeState,
                        showDeleteState = showDeleteState,
                        deleteStepState = deleteStepState,
                    )
                }
                // The match ignores case and surrounding spaces, so the word typed in lowercase
                // with a trailing space still enables the button.
                TextButton(
                    onClick = onDeleteAccount,
                    enabled = deleteConfirmText.trim().equals(deleteConfirmWord, ignoreCase = true) && !deleting,
                    content = {
                        Text(
                            L(if (deleting) "正在注销…" else "确认注销"),
                            color = if (deleteConfirmText.trim()
                                    .equals(deleteConfirmWord, ignoreCase = true)
                            ) {
                                theme.cError
                            } else {
                                theme.cTextMuted
                            },
                        )
                    },
                )
            }
        }
    }
}
