package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

private class DeleteStepNavRow(
    private val deleteStepState: MutableState<Int>,
    private val deleteErrState: MutableState<String?>,
    private val deletingState: MutableState<Boolean>,
    private val sendingCodeState: MutableState<Boolean>,
    private val theme: AppTheme,
    private val showDeleteState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Both buttons are disabled while a send or delete runs, so the dialog cannot be left
        // mid-request.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // There is no back button on step 1. Going back clears the error so a message from the
            // later step is not shown.
            if (deleteStepState.value > 1) {
                TextButton(
                    onClick = {
                        deleteStepState.value = deleteStepState.value - 1
                        deleteErrState.value = null
                    },
                    enabled = !deletingState.value && !sendingCodeState.value,
                    content = { Text(L("上一步"), color = theme.cTextSecondary) },
                )
            }
            // Cancel only hides the dialog. Step, code and error are left as they are.
            TextButton(
                onClick = {
                    showDeleteState.value = false
                },
                enabled = !deletingState.value && !sendingCodeState.value,
                content = { Text(L("取消"), color = theme.cTextSecondary) },
            )
        }
    }
}
