/*
 * Shows the signed-in user's profile page. It has an avatar and subscription card, three quota
 * stats, menu rows that hand navigation to the caller, and dialogs for theme, language, logout, a
 * four-step account deletion and a password-protected export or import of local sessions. One
 * LaunchedEffect fills the remembered user, plan and subscription state on entry, and the card and
 * stats read from that state with null-safe fallbacks. The deletion and backup flows keep their
 * flags as MutableState handles, so the top-level suspend functions sendDeleteCode and
 * importBackup can write results straight back into the dialog. The private StatCard, MenuRow and
 * SecurityFeature composables draw the repeated card styles from currentTheme.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.backup.BackupFormatException
import com.callerix.ulnvault.data.backup.BackupManager
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.data.api.SubscriptionApi
import com.callerix.ulnvault.ui.theme.ThemeStore
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.Plan
import com.callerix.ulnvault.data.Subscription
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.api.ApiClient
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.i18n.AppLang
import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.AppTheme
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller does all navigation through these callbacks. onLogout also runs after an account
 * deletion succeeds, so it must handle both ending a session and leaving after a deletion.
 */
@Composable
fun ProfileScreen(
    onOpenInvite: () -> Unit,
    onOpenComplaint: () -> Unit,
    onOpenLegal: (String) -> Unit,
    onOpenProfileEdit: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenTwoFA: () -> Unit,
    onLogout: () -> Unit,
) {
    val t = currentTheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until UserApi.getSelf returns, so every reader below uses a safe call with a
    // fallback such as 0L or AuthStore.usernameValue.
    var self by remember { mutableStateOf<UserSelf?>(null) }
    // Set only when the server reports status "active", so a non-null value here always means an
    // active subscription.
    var sub by remember { mutableStateOf<Subscription?>(null) }
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    // Only a successful doCheckin sets this flag, and it is never loaded from the server. Because
    // it is held with remember, it starts false again whenever the screen leaves composition and
    // comes back.
    var checkedIn by remember { mutableStateOf(false) }
    var showTheme by remember { mutableStateOf(false) }
    var showLang by remember { mutableStateOf(false) }
    val lang by Lang.mode.collectAsState()
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // ── Delete account state ──
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    var deleting by remember { mutableStateOf(false) }
    // Dialog step: 1 is acknowledge with the checkbox, 2 is type deleteLabel, 3 is enter the SMS
    // code, and 4 is final confirm. Only values 1 to 4 are ever assigned.
    val deleteStepState = remember { mutableStateOf(1) }
    var deleteStep by deleteStepState
    var deleteConfirmed by remember { mutableStateOf(false) }
    // Holds digits only and at most six of them, because the field's onValueChange filters and
    // truncates the input.
    var deleteCode by remember { mutableStateOf("") }
    var deleteTyped by remember { mutableStateOf("") }
    val deleteSendingState = remember { mutableStateOf(false) }
    var deleteSending by deleteSendingState
    // Seconds left before another code may be requested. The top-level sendDeleteCode sets it to
    // 60, and while it is above zero it blocks new sends.
    val deleteCountdownState = remember { mutableStateOf(0) }
    var deleteCountdown by deleteCountdownState
    val deleteMessageState = remember { mutableStateOf("") }
    var deleteMessage by deleteMessageState
    val deleteErrorState = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteErrorState
    // 重发验证码倒计时，每秒递减
    LaunchedEffect(deleteCountdown) {
        if (deleteCountdown > 0) {
            delay(1000)
            deleteCountdown -= 1
        }
    }

    // The exact word the user must type at step 2, compared case-sensitively. For example,
    // "delete" does not match "DELETE".
    val deleteLabel = if (Lang.isEnglish) "DELETE" else "注销"

    // 本机会话备份导出/导入
    val backupModeState = remember { mutableStateOf<BackupMode?>(null) }
    var backupMode by backupModeState
    val backupPassState = remember { mutableStateOf("") }
    var backupPass by backupPassState
    var backupPassConfirm by remember { mutableStateOf("") }
    val backupBusyState = remember { mutableStateOf(false) }
    var backupBusy by backupBusyState

    // Short-lived Toast bound to the composition's context. The launcher callbacks and coroutines
    // below use it.
    fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // A response with success false is turned into an exception, so the server and network failure
    // paths both end in the same catch.
    fun doCheckin() {
        scope.launch {
            try {
                val resp = UserApi.doCheckin()
                if (!resp.success) throw Exception(resp.message.ifEmpty { L("签到失败") })
                toast(L("签到成功"))
                checkedIn = true
                // Reloads the user so the quota stats show the check-in reward. A failed reload is
                // swallowed, so a successful check-in is never followed by a failure toast.
                runCatching { self = UserApi.getSelf() }
            } catch (e: Exception) {
                // The server's error message is preferred, with a generic text only when it is
                // empty.
                toast(e.message ?: L("签到失败"))
            }
        }
    }

    // Returns early while a send is in flight or the countdown is running, so repeated taps cannot
    // send a second code. The flag is set before the coroutine starts, and the top-level function
    // clears it.
    fun sendDeleteCode() {
        if (deleteSending || deleteCountdown > 0) return
        deleteSending = true
        deleteError = null
        scope.launch {
            // The seven arguments pick the top-level suspend sendDeleteCode rather than this
            // zero-argument local function, so there is no recursion.
            sendDeleteCode(deleteSendingState, deleteMessageState, deleteCountdownState, deleteStepState, context, deleteErrorState, showDeleteConfirmState)
        }
    }

    // Ignores taps while a deletion request is already running. The second element of the result
    // is discarded, and only ok and message are used.
    fun doDeleteAccount() {
        if (deleting) return
        deleteError = null
        deleting = true
        scope.launch {
            try {
                val (ok, _, message) = UserApi.deleteAccount(deleteCode)
                if (!ok) throw Exception(message.ifEmpty { L("注销失败") })
                toast(L("账号已注销"))
                showDeleteConfirm = false
                // The dialog is hidden first, then the caller ends the session and leaves the
                // screen.
                onLogout()
            } catch (e: Exception) {
                deleteError = e.message ?: L("注销失败")
                // On failure the flow goes back to step 3, where the user can correct the code or
                // request a new one, and the error text appears above it.
                deleteStep = 3
            } finally {
                // Runs on both success and failure, so the delete row and dialog buttons never
                // stay locked.
                deleting = false
            }
        }
    }

    // A CreateDocument launcher, started with a suggested file name. A null uri means the user
    // cancelled the picker. In that case, or when the password is too short, the callback only
    // clears backupBusy and leaves the dialog open.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: Uri? ->
        if (uri == null || backupPass.length < 6) {
            backupBusy = false
            return@rememberLauncherForActivityResult
        }
        // On success the dialog closes. On failure it stays open with the entered password, so the
        // user can pick another location.
        scope.launch {
            runCatching { BackupManager.export(context, uri, backupPass) }
                .onSuccess {
                    toast(L("导出成功"))
                    backupMode = null
                }
                .onFailure { toast(it.message ?: L("导出失败")) }
            // Set after runCatching, so the dialog's buttons are re-enabled whether the export
            // succeeded or failed.
            backupBusy = false
        }
    }
    // An OpenDocument launcher. A cancelled pick only clears the busy flag. Otherwise importBackup
    // reads the current password and closes the dialog on success.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) {
            backupBusy = false
            return@rememberLauncherForActivityResult
        }
        scope.launch { importBackup(context, uri, backupPassState, backupModeState, backupBusyState) }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. The two runCatching
    // blocks are separate, so a failed user fetch does not block the plans. Inside the second
    // block, a failed getPlans also skips loading the subscription.
    LaunchedEffect(Unit) {
        runCatching { self = UserApi.getSelf() }
        runCatching {
            plans = SubscriptionApi.getPlans()
            val s = SubscriptionApi.getSelf()
            // Any non-active subscription leaves sub null, and the card then shows the
            // unsubscribed text.
            if (s?.status == "active") sub = s
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        PageHeader(L("我的"))
        Spacer(Modifier.height(12.dp))

        // ── 头像卡 ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(t.cSurface)
                .clickable { onOpenProfileEdit() }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A preset avatar is drawn when presetIndexOf returns non-null for avatar_url.
            // Otherwise a tinted circle shows an initial.
            if (presetIndexOf(self?.avatar_url) != null) {
                PresetAvatar(self?.avatar_url, 52)
            } else {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(t.cPrimary.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The initial is the first character of display_name, else of username, else
                    // "?", shown upper-cased. For example, display_name "alice" gives "A".
                    Text(
                        text = (self?.display_name?.take(1)
                            ?: self?.username?.take(1)
                            ?: "?").uppercase(),
                        color = t.cPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // An empty display_name falls back to username, or "" if username is null. For
                // example, display_name "" with username "bob" shows "bob".
                // AuthStore.usernameValue is used only when display_name is null, including while
                // self has not loaded.
                Text(
                    text = self?.display_name?.ifEmpty { self?.username ?: "" }
                        ?: AuthStore.usernameValue,
                    color = t.cText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(3.dp))
                // Looks up the subscribed plan by plan_id in the loaded list. If plans failed to
                // load or do not contain the id, for example plan_id 3 with an empty list, the
                // text falls back to the plan-number form with 3.
                val subText = if (sub != null && sub?.status == "active") {
                    val plan = plans.firstOrNull { it.id == sub?.plan_id }
                    LF("%s · %s", L("已订阅"), plan?.titleL10n ?: LF("套餐 #%s", sub?.plan_id))
                } else L("未订阅")
                val subColor = if (sub != null && sub?.status == "active") t.cSuccess else t.cTextMuted
                Text(subText, color = subColor, fontSize = 12.sp)
            }
            Icon(Icons.Filled.ChevronRight, L("个人信息"), tint = t.cTextMuted)
        }

        Spacer(Modifier.height(12.dp))
        // ── 数据统计 ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // All three stats show zero until self loads or when its fetch fails.
            StatCard(L("剩余算力点"), Constants.formatPoints(self?.quota ?: 0L), Modifier.weight(1f))
            StatCard(L("已用算力点"), Constants.formatPoints(self?.used_quota ?: 0L), Modifier.weight(1f))
            StatCard(L("请求数"), (self?.request_count ?: 0L).toString(), Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))
        // Once checkedIn is true, a tap only shows a toast and makes no further server call.
        MenuRow(
            label = L(if (checkedIn) "今日已签到 ✓" else "每日签到"),
            icon = Icons.Filled.CheckCircle,
            onClick = {
                if (!checkedIn) doCheckin()
                else toast(L("今日已签到"))
            },
        )
        MenuRow(L("邀请奖励"), Icons.Filled.CardGiftcard, onClick = onOpenInvite)
        MenuRow(L("我的钱包"), Icons.Filled.AccountBalanceWallet, onClick = onOpenWallet)
        MenuRow(L("两步验证"), Icons.Filled.Lock, onClick = onOpenTwoFA)
        MenuRow(L("投诉举报"), Icons.Filled.Shield, onClick = onOpenComplaint)
        MenuRow(
            L("主题切换"),
            Icons.Filled.Palette,
            onClick = { showTheme = true },
        )
        // lang comes from collectAsState on Lang.mode, so this label updates as soon as setMode
        // emits a new value.
        MenuRow(
            L("语言") + " · ${lang.label}",
            Icons.Filled.Language,
            onClick = { showLang = true },
        )
        // onOpenLegal receives a document key: "agreement" or "privacy".
        MenuRow(L("用户协议"), Icons.Filled.Description, onClick = { onOpenLegal("agreement") })
        MenuRow(L("隐私政策"), Icons.Filled.PrivacyTip, onClick = { onOpenLegal("privacy") })

        Spacer(Modifier.height(20.dp))
        Text(
            L("数据安全"),
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 8.dp),
            color = t.cTextSecondary,
            fontSize = 12.sp,
        )
        // Static informational rows with no click handling. Their text is fixed and not derived
        // from any runtime state.
        SecurityFeature(Icons.Filled.Shield, L("本地加密存储"), L("对话与密钥以 AES-256 加密保存于应用专属沙箱"))
        SecurityFeature(Icons.Filled.VpnKey, L("密钥不出设备"), L("API Key 仅存本机，永不上传服务器"))
        SecurityFeature(Icons.Filled.Lock, L("全链路加密"), L("所有通信经 HTTPS/TLS 传输"))
        SecurityFeature(Icons.Filled.CheckCircle, L("云端会话私有"), L("云端对话仅绑定您的账号"))
        SecurityFeature(Icons.Filled.CloudOff, L("拒绝第三方云备份"), L("数据不会自动上传到任何第三方备份服务"))
        SecurityFeature(Icons.Filled.Delete, L("一键彻底删除"), L("注销账号即永久删除云端全部数据"))

        Spacer(Modifier.height(8.dp))
        // Both backup rows clear the password fields before opening, so a password from an earlier
        // attempt is never reused.
        MenuRow(
            L("导出本机会话"),
            Icons.Filled.SettingsBackupRestore,
            onClick = { backupPass = ""; backupPassConfirm = ""; backupMode = BackupMode.EXPORT },
        )
        MenuRow(
            L("导入本机会话"),
            Icons.Filled.SettingsBackupRestore,
            onClick = { backupPass = ""; backupPassConfirm = ""; backupMode = BackupMode.IMPORT },
        )

        Spacer(Modifier.height(12.dp))
        // Opens the confirmation dialog only. onLogout runs from that dialog's confirm button.
        MenuRow(L("退出登录"), Icons.AutoMirrored.Filled.ExitToApp, danger = true, onClick = { showLogoutConfirm = true })
        // Taps are ignored while a deletion request is running. Every other tap resets the step,
        // checkbox, code, message, error and typed label, so a previous attempt does not carry
        // over. deleteCountdown is not reset, so a countdown still running keeps limiting resends.
        MenuRow(
            L(if (deleting) "正在注销…" else "注销账号"),
            Icons.AutoMirrored.Filled.ExitToApp,
            danger = true,
            onClick = {
                if (!deleting) {
                    deleteStep = 1; deleteConfirmed = false
                    deleteCode = ""; deleteMessage = ""
                    deleteError = null; deleteTyped = ""
                    showDeleteConfirm = true
                }
            },
        )

        Spacer(Modifier.height(24.dp))
        Text(
            Constants.APP_NAME + " v2.1.0",
            color = t.cTextMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
    }

    // The dialog has no confirm action. Tapping a theme applies it through ThemeStore.apply and
    // closes the dialog. The highlighted row is the one whose id equals currentTheme.id.
    if (showTheme) {
        AlertDialog(
            onDismissRequest = { showTheme = false },
            confirmButton = {},
            dismissButton = { TextButton({ showTheme = false }) { Text(L("完成"), color = t.cPrimary) } },
            title = { Text(L("主题切换"), color = t.cText) },
            text = {
                Column {
                    Text(
                        "当前：${currentTheme.nameL10n}",
                        color = t.cTextMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    ThemeStore.themes.forEach { p ->
                        val active = p.id == currentTheme.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (active) t.cPrimary.copy(alpha = 0.1f) else t.cSurface)
                                .clickable {
                                    ThemeStore.apply(p.id)
                                    showTheme = false
                                }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(p.cPrimary),
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                p.nameL10n,
                                color = if (active) t.cPrimary else t.cText,
                                fontSize = 14.sp,
                                modifier = Modifier.weight(1f),
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (active) Icon(Icons.Filled.Check, "已选", tint = t.cPrimary)
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            },
            containerColor = t.cSurface,
        )
    }
    // Lists every AppLang value. Lang.setMode updates the flow collected as lang, which moves the
    // highlight and relabels the menu row.
    if (showLang) {
        AlertDialog(
            onDismissRequest = { showLang = false },
            confirmButton = {},
            dismissButton = { TextButton({ showLang = false }) { Text(L("完成"), color = t.cPrimary) } },
            title = { Text(L("语言"), color = t.cText) },
            text = {
                Column {
                    AppLang.values().forEach { m ->
                        val active = m == lang
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (active) t.cPrimary.copy(alpha = 0.1f) else t.cSurface)
                                .clickable {
                                    Lang.setMode(m)
                                    showLang = false
                                }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                m.label,
                                color = if (active) t.cPrimary else t.cText,
                                modifier = Modifier.weight(1f),
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (active) Icon(Icons.Filled.Check, "已选", tint = t.cPrimary)
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            },
            containerColor = t.cSurface,
        )
    }
    // Confirmation before onLogout. Dismissing, or tapping cancel, only hides the dialog.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = { Text(L("退出登录"), color = t.cText) },
            text = {
                Text(
                    L("确认退出当前账号？未保存的内容可能丢失。"),
                    color = t.cText.copy(alpha = 0.75f),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutConfirm = false
                    // onLogout ends the session (AuthStore.logout) and so returns to the login page.
                    onLogout()
                }) { Text(L("确认退出"), color = t.cError) }
            },
            dismissButton = {
                TextButton({ showLogoutConfirm = false }) { Text(L("取消"), color = t.cText) }
            },
            containerColor = t.cSurface,
        )
    }

    // ═══ 注销账号 4 步验证 ═══
    if (showDeleteConfirm) {
        // Tapping outside cannot close the dialog while a delete or send request is in flight.
        // This keeps the result of that request on a visible dialog.
        AlertDialog(
            onDismissRequest = { if (!deleting && !deleteSending) showDeleteConfirm = false },
            confirmButton = {
                val canNext = when (deleteStep) {
                    1 -> deleteConfirmed
                    2 -> deleteTyped == deleteLabel && !deleteSending
                    3 -> deleteCode.length == 6
                    else -> !deleting
                }
                TextButton(
                    enabled = canNext,
                    onClick = {
                        when (deleteStep) {
                            1 -> deleteStep = 2
                            // If a code was sent less than 60 seconds ago, step 2 goes straight to
                            // step 3 without sending again. For example, a user who went back from
                            // step 3 with 40s left just returns. Otherwise a code is sent, and the
                            // top-level sendDeleteCode moves to step 3 on success.
                            2 -> if (deleteCountdown > 0) deleteStep = 3 else sendDeleteCode()
                            3 -> deleteStep = 4
                            else -> doDeleteAccount()
                        }
                    },
                ) {
                    // The label shows progress while deleting, "next" for steps 1 to 3, and the
                    // final confirm text only at step 4.
                    Text(
                        when {
                            deleting -> L("正在注销…")
                            deleteStep < 4 -> L("下一步")
                            else -> L("确认注销")
                        },
                        color = t.cError,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    if (!deleting && !deleteSending) {
                        // The secondary button steps back one step and clears any error. At step 1
                        // it closes the dialog. It does nothing while a request is in flight.
                        deleteError = null
                        if (deleteStep > 1) deleteStep -= 1 else showDeleteConfirm = false
                    }
                }) { Text(L(if (deleteStep > 1) "上一步" else "取消"), color = t.cText) }
            },
            title = { Text(L("注销账号") + " ($deleteStep/4)", color = t.cText) },
            text = {
                Column {
                    // An error from sending or deleting shows above whatever step is current.
                    if (deleteError != null) {
                        Text(deleteError!!, color = t.cError, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                    }
                    when (deleteStep) {
                        1 -> {
                            Text(L("注销账号即永久删除云端全部数据（会话、钱包、订阅、邀请关系等），不可恢复。"), color = t.cText.copy(alpha = 0.8f), fontSize = 14.sp)
                            Spacer(Modifier.height(10.dp))
                            Text(L("本机加密对话不会被服务器删除，请您注销前在「导出本机会话」另存。"), color = t.cTextMuted, fontSize = 12.sp)
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = deleteConfirmed, onCheckedChange = { deleteConfirmed = it })
                                Text(L("我已知晓：删除后云端数据不可恢复"), color = t.cText.copy(alpha = 0.85f), fontSize = 12.sp)
                            }
                        }
                        2 -> {
                            Text(LF("请输入「%s」以确认注销", deleteLabel), color = t.cText, fontSize = 14.sp)
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = deleteTyped, onValueChange = { deleteTyped = it },
                                singleLine = true, modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        3 -> {
                            // Filled only by a successful send. It names the masked phone returned
                            // by the server, or a generic line if none came back.
                            if (deleteMessage.isNotEmpty()) {
                                Text(deleteMessage, color = t.cSuccess, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                            }
                            OutlinedTextField(
                                value = deleteCode, onValueChange = { deleteCode = it.filter { c -> c.isDigit() }.take(6) },
                                label = { Text(L("6位验证码")) }, singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            Spacer(Modifier.height(8.dp))
                            // Enabled only when no send is running and the countdown is at zero.
                            // Until then the label shows the remaining seconds, for example "42s".
                            TextButton(
                                onClick = { sendDeleteCode() },
                                enabled = !deleteSending && deleteCountdown <= 0,
                                modifier = Modifier.align(Alignment.End),
                            ) { Text(if (deleteCountdown > 0) "${deleteCountdown}s" else L("重新发送"), fontSize = 12.sp) }
                        }
                        else -> {
                            Text(L("点击「确认注销」后账号将被立即删除，此操作不可撤销。"), color = t.cError, fontSize = 14.sp)
                        }
                    }
                }
            },
            containerColor = t.cSurface,
        )
    }

    // 备份密码输入 + 系统文件选择
    backupMode?.let { mode ->
        val isExport = mode == BackupMode.EXPORT
        // Export needs at least six characters and a matching confirmation. For example, "abc12"
        // (five characters) keeps the button disabled. Import accepts any non-empty password,
        // because the file decides whether it is right.
        val canConfirm = if (isExport) backupPass.length >= 6 && backupPass == backupPassConfirm
                         else backupPass.isNotEmpty()
        AlertDialog(
            onDismissRequest = { if (!backupBusy) backupMode = null },
            confirmButton = {
                TextButton(enabled = canConfirm && !backupBusy, onClick = {
                    backupBusy = true
                    if (isExport) {
                        // The name uses whole seconds since the epoch. For example, 12345678 ms
                        // gives backup_12345.bak. The system picker lets the user change it.
                        // backupBusy, set just above, is cleared by the launcher callback.
                        val name = "backup_${System.currentTimeMillis() / 1000}.bak"
                        exportLauncher.launch(name)
                    } else {
                        importLauncher.launch(arrayOf("application/octet-stream", "*/*"))
                    }
                }) { Text(if (backupBusy) "处理中…" else (if (isExport) "选择保存位置" else "选择备份文件"), color = t.cPrimary) }
            },
            dismissButton = {
                TextButton({ if (!backupBusy) backupMode = null }) { Text(L("取消"), color = t.cText) }
            },
            title = { Text(if (isExport) "导出本机会话" else "导入本机会话", color = t.cText) },
            text = {
                Column {
                    Text(
                        if (isExport) "输入一个二次密码保护备份文件（不少于 6 位）。请妥善保管，丢失将无法恢复。"
                        else "选择您之前导出的 .bak 备份文件，并输入导出时使用的二次密码。",
                        color = t.cTextMuted, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = backupPass, onValueChange = { backupPass = it },
                        label = { Text(if (isExport) "备份密码（≥6位）" else "备份密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    if (isExport) {
                        Spacer(Modifier.height(6.dp))
                        OutlinedTextField(
                            value = backupPassConfirm, onValueChange = { backupPassConfirm = it },
                            label = { Text("再次输入密码") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            containerColor = t.cSurface,
        )
    }
}

/**
 * Selects the export or import variant of the backup dialog. A null backupMode means neither is
 * shown.
 */
private enum class BackupMode { EXPORT, IMPORT }

/**
 * One cell of the stats row. The caller's modifier carries the weight, so the three cells share
 * the row width equally.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    val t = currentTheme
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(t.cSurface)
            .padding(horizontal = 0.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = t.cPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = t.cTextMuted, fontSize = 11.sp)
    }
}

/**
 * One tappable menu row. danger switches the icon and text to the error color. The label also
 * serves as the leading icon's content description, while the trailing chevron has none.
 */
@Composable
private fun MenuRow(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val t = currentTheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(t.cSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = if (danger) t.cError else t.cPrimary,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (danger) t.cError else t.cText,
            fontSize = 15.sp,
        )
        Icon(Icons.Filled.ChevronRight, null, tint = t.cTextMuted)
    }
}

/**
 * Static row with an icon, title and description, with no click handler. The title also serves as
 * the icon's content description.
 */
@Composable
private fun SecurityFeature(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    desc: String,
) {
    val t = currentTheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(t.cSurface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = title, tint = t.cPrimary, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = t.cText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            Text(desc, color = t.cTextMuted, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Top-level because it runs inside the launcher's coroutine and writes UI state only through the
 * passed handles. It reads the password from backupPwd at call time. On success it reports session
 * and message counts and closes the dialog.
 */
private suspend fun importBackup(
    context: Context,
    uri: Uri,
    backupPwd: MutableState<String>,
    backupMode: MutableState<BackupMode?>,
    backupBusy: MutableState<Boolean>,
) {
    runCatching {
        BackupManager.import(context, uri, backupPwd.value)
    }.onSuccess { r ->
        Toast.makeText(
            context,
            LF("已导入 %s 个会话、%s 条消息", r.sessions, r.messages),
            Toast.LENGTH_LONG,
        ).show()
        // The dialog closes only on success. On failure it stays open, so the user can correct the
        // password and pick the file again.
        backupMode.value = null
    }.onFailure { e ->
        Toast.makeText(
            context,
            when (e) {
                is BackupFormatException -> e.message ?: L("导入失败")
                else -> LF("导入失败：%s", e.message)
            },
            Toast.LENGTH_LONG,
        ).show()
    }
    // Runs after both outcomes, so the dialog's buttons are re-enabled even when the import
    // throws.
    backupBusy.value = false
}

/**
 * Writes its outcome into the dialog state through the passed handles. On both paths it first
 * clears the sending flag and any old error. On success it moves the dialog forward; on failure it
 * leaves an error message.
 */
private suspend fun sendDeleteCode(
    sendingCode: MutableState<Boolean>,
    message: MutableState<String>,
    codeCountdown: MutableState<Int>,
    deleteStep: MutableState<Int>,
    context: Context,
    deleteErr: MutableState<String?>,
    showDelete: MutableState<Boolean>,
) {
    // detail holds the masked phone on success, otherwise the server's error text
    val (ok, reason, detail) = UserApi.sendDeleteAccountCode()
    sendingCode.value = false
    deleteErr.value = null
    if (ok) {
        // Shows where the code went, for example the masked phone text, with a generic line when
        // detail is empty.
        message.value = if (detail.isNotEmpty()) L("验证码已发送至") + " " + detail else L("验证码已发送至已绑定手机号")
        // Starts the resend lockout, which the keyed LaunchedEffect in ProfileScreen counts down
        // one second at a time.
        codeCountdown.value = 60
        // The code step of the dialog.
        deleteStep.value = 3
        // The toast is shown in addition to the green message line at step 3.
        Toast.makeText(context, L("验证码已发送"), Toast.LENGTH_SHORT).show()
    } else {
        // Known reason codes map to fixed localized texts. Any other reason shows the server's
        // detail text, or a generic failure text when that is empty.
        val msg = when (reason) {
            "rate_limited" -> L("验证码已发送，请60秒后重试")
            "globe_sms_unavailable" -> L("国际/港澳台手机号短信通道暂未开通")
            "phone_required" -> L("为保障账号安全，注销前需先绑定手机号")
            "cannot_delete_root" -> L("管理员账号不可注销")
            else -> detail.ifEmpty { L("验证码发送失败") }
        }
        // The error appears above the current step, which stays as it is, normally step 2.
        deleteErr.value = msg
        // Only "phone_required" closes the dialog, after setting AuthStore.setNeedPhone(true).
        // Every other failure keeps the dialog open with the error.
        if (reason == "phone_required") {
            AuthStore.setNeedPhone(true)
            showDelete.value = false
        }
    }
}
