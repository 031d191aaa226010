/*
 * Shows and manages the account's two-step verification settings. On first composition it fetches
 * status through refresh2FA, which fills the enabled, locked and backup-remaining states and then
 * clears the loading spinner. While verification is off, the screen walks through setup: once a
 * secret is present (doSetup fills it together with backup codes), the user copies the secret into
 * an authenticator and confirms with a 6-digit code through doEnable. While it is on, one code
 * field drives regenerating backup codes (doRegen) or turning verification off (doDisable). Each
 * action reports the server message in msg or err and re-fetches status on success.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.api.TwoFAApi
import com.callerix.ulnvault.ui.components.PrimaryButton
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

/**
 * The screen's state is owned here. The enabled or disabled branch is chosen only from totpEnabled
 * as last reported by the server, and inside the disabled branch the setup steps are chosen by
 * whether secretKey is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwoFAScreen(onBack: () -> Unit) {
    val t = currentTheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each value is held both as a MutableState holder and as a delegated var. The var is read and
    // written inside this composable. The holder is passed to the top-level helpers (refresh2FA,
    // doSetup, doDisable) so their coroutines can write results back into the same state.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    val totpEnabledState = remember { mutableStateOf(false) }
    var totpEnabled by totpEnabledState
    val totpLockedState = remember { mutableStateOf(false) }
    var totpLocked by totpLockedState
    val backupRemainingState = remember { mutableIntStateOf(0) }
    var backupRemaining by backupRemainingState

    // An empty secretKey means setup has not started, so the intro and start button are shown. A
    // non-empty value switches the disabled branch to the key, backup code and confirm steps.
    val secretKeyState = remember { mutableStateOf("") }
    var secretKey by secretKeyState
    val backupCodesState = remember { mutableStateOf<List<String>>(emptyList()) }
    var backupCodes by backupCodesState
    val showBackupState = remember { mutableStateOf(false) }
    var showBackup by showBackupState
    val codeInputState = remember { mutableStateOf("") }
    var codeInput by codeInputState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState

    // Only ever sets loading to false, never back to true. A refresh from the toolbar therefore
    // keeps the current content visible instead of showing the spinner again.
    fun refresh() = refresh2FA(scope, totpEnabledState, totpLockedState, backupRemainingState, loadingState)

    // Keyed on Unit, so the status request runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refresh() }

    // 确认开启：验证首个 TOTP 码
    fun doEnable() {
        // Only an exact 6-digit code is sent. The enable step's field already caps input at 6
        // digits, so this catches shorter input.
        if (codeInput.length != 6) {
            err = L("请输入认证器中的 6 位验证码"); return
        }
        // busy is set before the coroutine starts and cleared as soon as the call returns,
        // whatever the outcome. Clearing err here hides a stale error while the request runs.
        busy = true; err = null
        scope.launch {
            val (ok, m) = TwoFAApi.enable(codeInput)
            busy = false
            // On success the input is cleared and status is re-fetched. When totpEnabled comes
            // back true the UI moves to the management branch. secretKey is left unchanged here.
            if (ok) {
                msg = m.ifEmpty { L("两步验证已启用") }
                codeInput = ""
                refresh()
            } else {
                err = m.ifEmpty { L("验证失败，请重试") }
            }
        }
    }

    fun doRegen() {
        // Regeneration needs exactly 6 digits, matching the button's enabled condition below. A
        // 9-digit entry is rejected here.
        if (codeInput.length != 6) { err = L("请输入认证器中的 6 位验证码"); return }
        busy = true; err = null
        scope.launch {
            val (codes, m) = TwoFAApi.regenerateBackupCodes(codeInput)
            busy = false
            // Success is judged by receiving a non-empty code list rather than by a flag. The
            // message m is only shown when no codes arrive.
            if (codes.isNotEmpty()) {
                backupCodes = codes
                // Setting showBackup reveals the new-codes block at the bottom of the management
                // branch. The codes stay in memory only until cleared by cancel or doDisable.
                showBackup = true
                msg = L("备用码已重新生成，请立即保存")
                codeInput = ""
                refresh()
            } else {
                err = m.ifEmpty { L("验证失败，请重试") }
            }
        }
    }

    fun copy(text: String, label: String) {
        // Writes a plain-text clip under the given label, then confirms with a short toast.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, L("已复制到剪贴板"), Toast.LENGTH_SHORT).show()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L("两步验证"), color = t.cText) },
                navigationIcon = { TextButton(onClick = onBack) { Text(L("返回"), color = t.cText) } },
                actions = { TextButton(onClick = { refresh() }) { Text(L("刷新"), color = t.cPrimary) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = t.cSurface),
            )
        },
        containerColor = t.cBackground,
    ) { padding ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = t.cPrimary)
            }
            // While the first status load is pending, only the spinner is drawn and the rest of
            // the content lambda is skipped.
            return@Scaffold
        }
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp)) {

            // 当前状态
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(t.cSurface).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(L("当前状态"), fontSize = 12.sp, color = t.cTextMuted)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (totpEnabled) L("已启用") else L("未启用"),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (totpEnabled) t.cSuccess else t.cText,
                    )
                    if (totpEnabled) {
                        Spacer(Modifier.height(2.dp))
                        Text(LF("剩余备用码：%s 个", backupRemaining), fontSize = 12.sp, color = t.cTextMuted)
                        // The lock notice is only shown while verification is enabled. The same
                        // flag also disables the turn-off button below.
                        if (totpLocked) Text(L("验证失败次数过多，已临时锁定"), fontSize = 12.sp, color = t.cError)
                    }
                }
            }

            // msg and err are independent, so a success message and an error can appear together.
            // doEnable and doRegen clear only err before a request.
            msg?.let { Spacer(Modifier.height(10.dp)); Text(it, fontSize = 13.sp, color = t.cSuccess) }
            err?.let { Spacer(Modifier.height(10.dp)); Text(it, fontSize = 13.sp, color = t.cError) }

            if (!totpEnabled) {
                if (secretKey.isEmpty()) {
                    // 开启步骤
                    Spacer(Modifier.height(24.dp))
                    Text(L("开启两步验证"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = t.cText)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        L("两步验证为你的账号增加一层保护：登录时除密码外，还需输入认证器 App 生成的动态验证码。"),
                        fontSize = 13.sp, color = t.cTextSecondary,
                    )
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton(text = L("开始设置"), onClick = SetupTwoFAAction(scope, busyState, errState, msgState, secretKeyState, backupCodesState, showBackupState), modifier = Modifier.fillMaxWidth(), loading = busy)
                } else {
                    Spacer(Modifier.height(24.dp))
                    Text(L("第 1 步：添加密钥"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = t.cText)
                    Spacer(Modifier.height(8.dp))
                    Text(L("在认证器 App（如 Microsoft Authenticator、Google Authenticator）中选择「手动输入设置密钥」，填入下方密钥："), fontSize = 13.sp, color = t.cTextSecondary)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(t.cInputBg)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Splits the secret into groups of four for reading. For example,
                        // ABCDEFGHIJ is shown as "ABCD EFGH IJ". The copy button copies the
                        // ungrouped secretKey.
                        Text(
                            secretKey.chunked(4).joinToString(" "),
                            fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
                            color = t.cText, modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { copy(secretKey, "totp-secret") }) { CopyButtonContent(t)(this) }
                    }
                }

                if (secretKey.isNotEmpty()) {
                    // Backup codes from setup appear only while showBackup is true and the list is
                    // non-empty. Cancel and doDisable clear both.
                    if (showBackup && backupCodes.isNotEmpty()) {
                        Spacer(Modifier.height(20.dp))
                        Text(L("第 2 步：保存备用码"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = t.cText)
                        Spacer(Modifier.height(8.dp))
                        Text(L("备用码用于认证器不可用时登录，每个仅可使用一次。请立即妥善保存，关闭后不再显示："), fontSize = 13.sp, color = t.cTextSecondary)
                        Spacer(Modifier.height(10.dp))
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(t.cInputBg).padding(14.dp),
                        ) {
                            backupCodes.forEach {
                                Text(it, fontSize = 15.sp, fontFamily = FontFamily.Monospace, color = t.cText, modifier = Modifier.padding(vertical = 2.dp))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        TextButton(onClick = { copy(backupCodes.joinToString("\n"), "backup-codes") }) { CopyAllBackupCodesButtonText(t)(this) }
                    }

                    Spacer(Modifier.height(20.dp))
                    Text(L("第 3 步：输入验证码完成开启"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = t.cText)
                    Spacer(Modifier.height(10.dp))
                    // Input is already digits-only from CodeField. take(6) then truncates, so
                    // pasting 123456789 leaves 123456.
                    CodeField(codeInput, onChange = { codeInput = it.take(6); err = null })
                    Spacer(Modifier.height(14.dp))
                    PrimaryButton(
                        text = L("确认开启"),
                        onClick = { doEnable() },
                        modifier = Modifier.fillMaxWidth(),
                        loading = busy,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Cancel only resets local state: secret, codes, visibility flag, input and
                    // error. No request is made here.
                    TextButton(onClick = { secretKey = ""; backupCodes = emptyList(); showBackup = false; codeInput = ""; err = null }, modifier = Modifier.fillMaxWidth()) {
                        Text(L("取消"), color = t.cTextMuted)
                    }
                }
            } else {
                // 已启用：关闭 / 重新生成
                Spacer(Modifier.height(24.dp))
                Text(L("管理"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = t.cText)
                Spacer(Modifier.height(10.dp))
                // In the management branch up to 9 digits are kept, so a backup code fits. Pasting
                // 12345678901 keeps 123456789.
                CodeField(codeInput, onChange = { codeInput = it.take(9); err = null })
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Enabled only when not busy and the input is exactly 6 digits. The text
                    // colour uses the same condition so the disabled look matches.
                    TextButton(
                        onClick = { doRegen() },
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(t.cSurface).padding(vertical = 6.dp),
                        enabled = !busy && codeInput.length == 6,
                    ) {
                        Text(
                            L("重新生成备用码"),
                            color = if (!busy && codeInput.length == 6) t.cText else t.cTextMuted,
                        )
                    }
                    // Unlike regeneration, this accepts any non-empty input, so a 9-digit backup
                    // code can be used. It stays off while busy or while the server reports a
                    // lock.
                    TextButton(
                        onClick = DisableTwoFAAction(scope, codeInputState, errState, busyState, msgState, secretKeyState, backupCodesState,
                            showBackupState, totpEnabledState, totpLockedState, backupRemainingState, loadingState),
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(t.cSurface).padding(vertical = 6.dp),
                        enabled = !busy && !totpLocked && codeInput.isNotEmpty(),
                    ) { DisableTextButtonContent(t, busyState, totpLockedState, codeInputState)(this) }
                }
                Spacer(Modifier.height(8.dp))
                Text(L("关闭或重新生成备用码需输入当前验证码（或备用码）。"), fontSize = 12.sp, color = t.cTextMuted)

                // Shows codes produced by doRegen. The same flag and list also drive the setup
                // branch's step 2, but only one branch renders at a time.
                if (showBackup && backupCodes.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text(L("新备用码（仅显示一次，请立即保存）"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = t.cText)
                    Spacer(Modifier.height(8.dp))
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(t.cInputBg).padding(14.dp),
                    ) {
                        backupCodes.forEach {
                            Text(it, fontSize = 15.sp, fontFamily = FontFamily.Monospace, color = t.cText, modifier = Modifier.padding(vertical = 2.dp))
                        }
                    }
                    TextButton(onClick = { copy(backupCodes.joinToString("\n"), "backup-codes") }) { CopyAllBackupCodesLinkText(t)(this) }
                }
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
private fun CodeField(value: String, onChange: (String) -> Unit) {
    val t = currentTheme
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(L("6 位验证码或 9 位备用码"), color = t.cTextMuted, style = MaterialTheme.typography.bodyMedium) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = t.cText, unfocusedTextColor = t.cText,
            focusedContainerColor = t.cInputBg, unfocusedContainerColor = t.cInputBg,
            focusedBorderColor = t.cPrimary, unfocusedBorderColor = t.cBorder, cursorColor = t.cPrimary,
        ),
    )
}

/**
 * Launches the status request in the given scope and writes the three returned values into the
 * holders. loading is cleared only after the call returns, so the spinner stays up until the first
 * status arrives.
 */
internal fun refresh2FA(
    scope: CoroutineScope, totpEnabled: MutableState<Boolean>, totpLocked: MutableState<Boolean>,
    backupRemaining: MutableIntState, loading: MutableState<Boolean>,
) {
    scope.launch {
        val (enabled, locked, remaining) = TwoFAApi.getStatus()
        totpEnabled.value = enabled
        totpLocked.value = locked
        backupRemaining.intValue = remaining
        loading.value = false
    }
}

// 开启流程：生成密钥和备用码
internal fun doSetup(
    scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, info: MutableState<String?>,
    secret: MutableState<String>, backupCodes: MutableState<List<String>>, codesShown: MutableState<Boolean>,
) {
    // Clears the error and the info message before the request, so an earlier failure or success
    // text does not linger.
    busy.value = true; err.value = null; info.value = null
    scope.launch {
        val r = TwoFAApi.setup()
        busy.value = false
        // On failure the server message is shown and secret stays unchanged. With an empty secret,
        // the intro and start button remain on screen.
        if (!r.ok) { err.value = r.msg; return@launch }
        secret.value = r.secret
        backupCodes.value = r.backupCodes
        // A non-empty secret switches the UI to the setup steps, and codesShown makes the returned
        // backup codes visible as step 2.
        codesShown.value = true
    }
}

internal fun doDisable(
    scope: CoroutineScope, codeInput: MutableState<String>, err: MutableState<String?>, busy: MutableState<Boolean>,
    info: MutableState<String?>, secret: MutableState<String>, backupCodes: MutableState<List<String>>,
    codesShown: MutableState<Boolean>, enabled: MutableState<Boolean>, locked: MutableState<Boolean>,
    backupRemaining: MutableIntState, loading: MutableState<Boolean>,
) {
    // Rejects only empty input. Any length the field allows (up to 9 digits) is sent as-is.
    if (codeInput.value.isEmpty()) { err.value = L("请输入验证码或备用码"); return }
    busy.value = true; err.value = null
    scope.launch {
        val (ok, m) = TwoFAApi.disable(codeInput.value)
        busy.value = false
        if (ok) {
            info.value = m.ifEmpty { L("两步验证已关闭") }
            // Clearing the secret and codes means that once status shows verification off, the
            // screen starts from the intro again rather than showing the old key.
            codeInput.value = ""; secret.value = ""; backupCodes.value = emptyList(); codesShown.value = false
            // Re-fetches status so totpEnabled, the lock and the remaining count reflect the
            // server after the change.
            refresh2FA(scope, enabled, locked, backupRemaining, loading)
        } else {
            err.value = m.ifEmpty { L("验证失败，请重试") }
        }
    }
}
