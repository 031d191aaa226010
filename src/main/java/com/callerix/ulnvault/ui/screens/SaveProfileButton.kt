/*
 * Renders the save button of a display-name dialog. A click closes the dialog and passes the
 * trimmed draft name to saveProfile together with the caller's state holders.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope

@Composable
fun SaveProfileButton(
    scope: CoroutineScope,
    context: Context,
    showNameDialog: MutableState<Boolean>,
    nameDraft: MutableState<String>,
    savingProfile: MutableState<Boolean>,
    user: MutableState<UserSelf?>,
    loading: MutableState<Boolean>,
) {
    // The button is disabled while savingProfile is true, which blocks repeat submits for as long
    // as that flag stays set. The dialog flag is cleared before saveProfile runs, so the dialog
    // closes whatever the save outcome is. A draft of "  Ann " is sent as "Ann".
    TextButton(
        enabled = !savingProfile.value,
        onClick = {
            showNameDialog.value = false
            saveProfile(scope = scope, savingProfile = savingProfile, context = context, user = user, loading = loading, displayName = nameDraft.value.trim())
        },
    ) { Text(L("保存")) }
}
