package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * Profile editing screen. It holds all sheet and dialog visibility flags so that each overlay is
 * composed only while its flag is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(onBack: () -> Unit) {
    val t = currentTheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until the first load finishes. The dialogs below read it as "no phone" or "no
    // email" until then.
    val userState = remember { mutableStateOf<UserSelf?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val sheetShownState = remember { mutableStateOf(false) }
    val nameDialogShownState = remember { mutableStateOf(false) }
    val nameDraftState = remember { mutableStateOf("") }
    // Shared by the sheet and the name dialog. While it is true, the name dialog cannot be
    // dismissed or cancelled.
    val savingState = remember { mutableStateOf(false) }
    val phoneDialogShownState = remember { mutableStateOf(false) }
    val resetDialogShownState = remember { mutableStateOf(false) }
    val emailDialogShownState = remember { mutableStateOf(false) }

    // The Unit key runs the load once when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        refreshProfile(userState, loadingState)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProfileEditTitle(t) },
                navigationIcon = { ProfileEditNavIcon(onBack, t) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = t.cSurface),
            )
        },
        containerColor = t.cBackground,
    ) { padding ->
        ProfileEditContent(
            padding = padding, t = t,
            userState = userState, loadingState = loadingState,
            sheetShownState = sheetShownState, nameDialogShownState = nameDialogShownState,
            nameDraftState = nameDraftState,
            phoneDialogShownState = phoneDialogShownState,
            resetDialogShownState = resetDialogShownState,
            emailDialogShownState = emailDialogShownState,
        )
    }

    // Clearing this flag on dismiss removes the sheet from composition.
    if (sheetShownState.value) {
        // The sheet state is created only while the sheet is shown and is dropped when it closes,
        // so each opening starts fresh. Skipping the partial state makes it open fully expanded.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { sheetShownState.value = false },
            sheetState = sheetState,
            containerColor = t.cSurface,
        ) {
            ProfileEditSheetContent(
                t = t, context = context, scope = scope,
                userState = userState, sheetOpenState = sheetShownState,
                savingState = savingState, loadingState = loadingState,
            )
        }
    }

    if (nameDialogShownState.value) {
        AlertDialog(
            // Dismissal is ignored while a save is in progress
            onDismissRequest = { if (!savingState.value) nameDialogShownState.value = false },
            confirmButton = {
                ProfileEditNameConfirm(
                    scope, context, nameDialogShownState, nameDraftState,
                    savingState, userState, loadingState,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { nameDialogShownState.value = false },
                    enabled = !savingState.value,
                ) { NameDialogCancelText() }
            },
            title = { Text(L("修改昵称"), color = t.cText) },
            text = {
                Column {
                    // Edits that would exceed 20 characters are dropped whole, not cut down, so a
                    // long paste leaves the draft unchanged. Length counts UTF-16 units, so some
                    // emoji take two of the 20.
                    OutlinedTextField(
                        value = nameDraftState.value,
                        onValueChange = { if (it.length <= 20) nameDraftState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { NameFieldLabel() },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(L("最多 20 个字符"), color = t.cTextMuted, fontSize = 11.sp)
                }
            },
            containerColor = t.cSurface,
        )
    }

    if (phoneDialogShownState.value) {
        val cur = userState.value
        // A null user or null phone both become the empty string, which counts as having no
        // existing phone.
        val pNow = cur?.phone.orEmpty()
        ChangePhoneDialog(
            phoneNow = maskPhoneDisplay(pNow),
            hasExistingPhone = pNow.isNotEmpty(),
            onDismiss = { phoneDialogShownState.value = false },
            onSubmit = { submitPhoneChange(scope, context, phoneDialogShownState, userState, loadingState) },
            onNavigateToPhoneVerify = {
                phoneDialogShownState.value = false
                AuthStore.setNeedPhone(true)
            },
        )
    }

    if (emailDialogShownState.value) {
        val cur = userState.value
        val emailNow = cur?.email.orEmpty()
        ChangeEmailDialog(
            emailNow = emailNow,
            onDismiss = { emailDialogShownState.value = false },
            onSubmit = { submitEmailChange(scope, context, emailDialogShownState, userState, loadingState) },
        )
    }

    if (resetDialogShownState.value) {
        ResetPasswordDialog(
            onDismiss = { resetDialogShownState.value = false },
            onSubmit = { submitPasswordReset(context, resetDialogShownState) },
            onNavigateToPhoneVerify = {
                resetDialogShownState.value = false
                AuthStore.setNeedPhone(true)
            },
        )
    }
}
