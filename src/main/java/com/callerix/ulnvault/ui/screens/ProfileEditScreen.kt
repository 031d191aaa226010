/*
 * Builds the profile editing screen and its name, phone, e-mail and password dialogs with Jetpack
 * Compose. ProfileEditScreen owns the screen state as remembered MutableState holders and passes
 * those holders down to content, sheet and dialog composables and to plain helper functions, which
 * read and write them directly. The request helpers raise a busy flag before launching a UserApi
 * call in a coroutine and lower it when the result arrives, so repeated taps are dropped. After a
 * successful name save, phone change or e-mail change the user is re-fetched through
 * refreshProfile, and a toast confirms the change. Verification-code flows share a 60-second
 * resend countdown driven by a LaunchedEffect keyed on the counter.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.components.countryCodeByIso
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Predefined avatar presets: gradient colors paired with an emoji. */
val PRESET_AVATARS: List<Pair<List<Color>, String>> = listOf(
    listOf(Color(0xFFFF9A56), Color(0xFFFF6B6B)) to "🦊",
    listOf(Color(0xFF56CCF2), Color(0xFF2F80ED)) to "🐳",
    listOf(Color(0xFFA8E063), Color(0xFF56AB2F)) to "🌿",
    listOf(Color(0xFFC471ED), Color(0xFFF64F59)) to "🦄",
    listOf(Color(0xFFF7971E), Color(0xFFFFD200)) to "🌻",
    listOf(Color(0xFF667EEA), Color(0xFF764BA2)) to "🔮",
    listOf(Color(0xFF43E97B), Color(0xFF38F9D7)) to "🍀",
    listOf(Color(0xFFFA709A), Color(0xFFFEE140)) to "🌸",
    listOf(Color(0xFF30CFD0), Color(0xFF330867)) to "🌌",
    listOf(Color(0xFFFF512F), Color(0xFFDD2476)) to "🔥",
    listOf(Color(0xFF4FACFE), Color(0xFF00F2FE)) to "❄️",
    listOf(Color(0xFF434343), Color(0xFF000000)) to "🌑",
)

/** Renders a preset avatar circle from a "preset:N" reference string. */
@Composable
fun PresetAvatar(avatarUrl: String?, size: Int, modifier: Modifier = Modifier) {
    // removePrefix leaves the string unchanged when the prefix is absent, so a bare number such as
    // "3" parses the same as "preset:3". Non-numeric text gives null.
    val index = avatarUrl?.removePrefix("preset:")?.toIntOrNull()
    // Null, non-numeric or out-of-range references draw nothing at all, so callers must render
    // their own fallback. With twelve presets the valid indices are 0 through 11.
    if (index == null || index !in PRESET_AVATARS.indices) return
    // The index is stored in references, so reordering or removing entries in PRESET_AVATARS
    // changes which avatar an existing "preset:N" shows.
    val (colors, emoji) = PRESET_AVATARS[index]
    // Clip comes before background so the gradient is painted only inside the circle.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center,
    ) {
        // The emoji is sized to half the circle, e.g. size 48 gives a 48dp circle with a 24sp
        // glyph.
        Text(emoji, fontSize = (size * 0.5f).sp)
    }
}

/** Returns the preset index of a "preset:N" reference, or null when it names no preset. */
fun presetIndexOf(avatarUrl: String?): Int? =
    avatarUrl?.removePrefix("preset:")?.toIntOrNull()
        ?.takeIf { it in PRESET_AVATARS.indices }

/**
 * ModalBottomSheet and TopAppBar are experimental Material 3 APIs and need this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(onBack: () -> Unit) {
    // The theme is read once per composition and threaded into children as a parameter.
    val t = currentTheme
    val context = LocalContext.current
    // This scope is tied to the screen's composition, so coroutines launched through it by the
    // sheet and the success callbacks are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // Null until the first fetch completes, and also whenever getSelf returns null.
    val userState = remember { mutableStateOf<UserSelf?>(null) }
    // Starts true so the content can show a loading state until refreshProfile finishes.
    val loadingState = remember { mutableStateOf(true) }
    val sheetShownState = remember { mutableStateOf(false) }
    val nameDialogShownState = remember { mutableStateOf(false) }
    val nameDraftState = remember { mutableStateOf("") }
    // Shared by the name dialog and the avatar sheet; saveProfile refuses to start while it is
    // true.
    val savingState = remember { mutableStateOf(false) }
    val phoneDialogShownState = remember { mutableStateOf(false) }
    val resetDialogShownState = remember { mutableStateOf(false) }
    val emailDialogShownState = remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshProfile(userState, loadingState)
    }

    // The top bar and the content share the Scaffold; the content receives the bar's inner
    // padding.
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
        ProfileEditScreenContent(
            loading = loadingState, theme = t, showAvatarSheet = sheetShownState, user = userState,
            nameDraft = nameDraftState, showNameDialog = nameDialogShownState,
            showChangePhone = phoneDialogShownState, showChangeEmail = emailDialogShownState,
            showResetPwd = resetDialogShownState,
        )(padding)
    }

    // The sheet exists only while this flag is true, so closing it removes it from composition
    // entirely.
    if (sheetShownState.value) {
        // Created inside the if, the sheet state starts fresh on every opening;
        // skipPartiallyExpanded makes it open fully rather than at half height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { sheetShownState.value = false },
            sheetState = sheetState,
            containerColor = t.cSurface,
        ) {
            // The sheet receives the saving, loading and user holders so it can start a save and
            // see the refreshed user.
            ProfileEditSheetContent(
                theme = t, context = context, scope = scope,
                user = userState, showAvatarSheet = sheetShownState,
                savingProfile = savingState, loading = loadingState,
            )
        }
    }

    // The dialog reads and writes nameDraftState; seeding the draft with the current name is not
    // done in this block.
    if (nameDialogShownState.value) {
        // While savingState is true both outside taps and the cancel button are inert, so the
        // dialog cannot vanish under a pending save.
        AlertDialog(
            // Dismissal is ignored while a save is in progress
            onDismissRequest = { if (!savingState.value) nameDialogShownState.value = false },
            confirmButton = {
                SaveProfileButton(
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
                    // An edit that would exceed 20 characters is rejected whole, e.g. pasting 25
                    // characters into an empty field leaves it unchanged rather than truncating.
                    OutlinedTextField(
                        value = nameDraftState.value,
                        onValueChange = { if (it.length <= 20) nameDraftState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { NameFieldLabel() },
                        singleLine = true,
                    )
                    // A small gap separates the field from the length hint below it.
                    Spacer(Modifier.height(6.dp))
                    // The hint restates the same 20-character limit that onValueChange enforces
                    // and that the server reports as name_too_long.
                    Text(L("最多 20 个字符"), color = t.cTextMuted, fontSize = 11.sp)
                }
            },
            containerColor = t.cSurface,
        )
    }

    // The user value is read at composition time, so the mask and hasPhone reflect the latest
    // fetched profile.
    if (phoneDialogShownState.value) {
        val cur = userState.value
        // orEmpty turns a missing user or missing phone into "", which makes hasPhone false and
        // sends the dialog straight into the bind path.
        val pNow = cur?.phone.orEmpty()
        // onNeedBind closes this dialog and sets the AuthStore need-phone flag.
        ChangePhoneDialog(
            currentMaskedPhone = maskPhoneDisplay(pNow),
            hasPhone = pNow.isNotEmpty(),
            onDismiss = { phoneDialogShownState.value = false },
            onSuccess = { submitPhoneChange(scope, context, phoneDialogShownState, userState, loadingState) },
            onNeedBind = {
                phoneDialogShownState.value = false
                AuthStore.setNeedPhone(true)
            },
        )
    }

    // The current address comes from the loaded user; with no user it is the empty string.
    if (emailDialogShownState.value) {
        val cur = userState.value
        val emailNow = cur?.email.orEmpty()
        // On success the dialog is closed, the profile re-fetched and a toast shown by
        // submitEmailChange.
        ChangeEmailDialog(
            currentEmail = emailNow,
            onDismiss = { emailDialogShownState.value = false },
            onSuccess = { submitEmailChange(scope, context, emailDialogShownState, userState, loadingState) },
        )
    }

    // Unlike the phone and e-mail flows, a successful reset does not re-fetch the profile.
    if (resetDialogShownState.value) {
        // onNeedBind mirrors the phone dialog: close and ask AuthStore to require a phone binding.
        ResetPasswordDialog(
            onDismiss = { resetDialogShownState.value = false },
            onSuccess = { submitPasswordReset(context, resetDialogShownState) },
            onNeedBind = {
                resetDialogShownState.value = false
                AuthStore.setNeedPhone(true)
            },
        )
    }
}

/**
 * Title text is localized through L and coloured from the passed theme.
 */
@Composable
private fun ProfileEditTitle(t: AppTheme) = Text(L("个人信息"), color = t.cText)

/**
 * The back arrow only calls onBack; navigation itself happens in the caller.
 */
@Composable
private fun ProfileEditNavIcon(onBack: () -> Unit, t: AppTheme) = IconButton(onClick = onBack) {
    // The auto-mirrored icon flips for right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"), tint = t.cText)
}

/**
 * Localized cancel label for the name dialog.
 */
@Composable
private fun NameDialogCancelText() = Text(L("取消"))

/**
 * Localized label for the nickname field.
 */
@Composable
private fun NameFieldLabel() = Text(L("昵称"))

/** 重拉 self，然后结束 loading。 */
internal suspend fun refreshProfile(
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>
) {
    // Whatever getSelf returns, including null, replaces the current user before loading is
    // cleared.
    setUser(self, UserApi.getSelf())
    // Loading is cleared after the fetch regardless of its outcome, so the UI never stays stuck on
    // the loading state.
    setLoading(loading, false)
}

/** 公共保存：调接口 → toast → 成功后刷新。 */
internal fun saveProfile(
    scope: kotlinx.coroutines.CoroutineScope,
    savingProfile: MutableState<Boolean>,
    context: android.content.Context,
    user: MutableState<UserSelf?>,
    loading: MutableState<Boolean>,
    displayName: String? = null,
    avatarKey: String? = null
) {
    // A second save while one is pending is silently dropped; callers need no guard of their own.
    if (isSaving(savingProfile)) return
    // The flag is raised before the coroutine starts, so a tap landing before the launch runs is
    // still blocked.
    setSaving(savingProfile, true)
    scope.launch {
        // The call returns three parts: success, an error code and a message, which are passed to
        // profileErrorText on failure.
        val (ok, code, msg) = UserApi.updateProfile(displayName, avatarKey)
        // Saving is cleared before the toast and the refresh, so dialogs become dismissable as
        // soon as the request returns.
        setSaving(savingProfile, false)
        if (!ok) {
            Toast.makeText(context, profileErrorText(code, msg), Toast.LENGTH_SHORT).show()
            // A failed save does not refresh, so the displayed profile stays as it was.
            return@launch
        }
        Toast.makeText(context, L("已保存"), Toast.LENGTH_SHORT).show()
        // Runs inside the same coroutine, so the refreshed user arrives after the "saved" toast
        // has been shown.
        refreshProfile(user, loading)
    }
}

/**
 * Thin accessors below let helpers and other composables read and write the shared holders without
 * touching .value directly.
 */
fun readUser(user: MutableState<UserSelf?>): UserSelf? = user.value

fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun setLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

private fun isSheetShown(sheetShown: MutableState<Boolean>): Boolean = sheetShown.value

fun setSheetShown(sheetShown: MutableState<Boolean>, value: Boolean) { sheetShown.value = value }

private fun isNameDialogShown(nameDialogShown: MutableState<Boolean>): Boolean = nameDialogShown.value

fun setNameDialogShown(nameDialogShown: MutableState<Boolean>, value: Boolean) { nameDialogShown.value = value }

fun readNameDraft(nameDraft: MutableState<String>): String = nameDraft.value

fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun isPhoneDialogShown(editPhoneOpen: MutableState<Boolean>): Boolean = editPhoneOpen.value

fun setPhoneDialogShown(editPhoneOpen: MutableState<Boolean>, value: Boolean) { editPhoneOpen.value = value }

private fun isResetDialogShown(resetPwdOpen: MutableState<Boolean>): Boolean = resetPwdOpen.value

fun setResetDialogShown(resetPwdOpen: MutableState<Boolean>, value: Boolean) { resetPwdOpen.value = value }

private fun isEmailDialogShown(editEmailOpen: MutableState<Boolean>): Boolean = editEmailOpen.value

fun setEmailDialogShown(editEmailOpen: MutableState<Boolean>, value: Boolean) { editEmailOpen.value = value }

// 手机号更换成功：关闭弹窗，刷新资料并提示
internal fun submitPhoneChange(
    scope: CoroutineScope,
    ctx: Context,
    editPhoneOpen: MutableState<Boolean>,
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>
) {
    // The dialog is closed before the refresh starts, so its remembered state is discarded.
    setPhoneDialogShown(editPhoneOpen, false)
    // The refresh runs in the background; the toast below appears before the new phone has been
    // fetched.
    scope.launch { refreshProfile(self, loading) }
    Toast.makeText(ctx, L("手机号已更换"), Toast.LENGTH_SHORT).show()
}

// 邮箱更新成功：关闭弹窗，刷新资料并提示
internal fun submitEmailChange(
    scope: CoroutineScope,
    ctx: Context,
    editEmailOpen: MutableState<Boolean>,
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>
) {
    // Same ordering as the phone flow: close, refresh in the background, then toast.
    setEmailDialogShown(editEmailOpen, false)
    scope.launch { refreshProfile(self, loading) }
    Toast.makeText(ctx, L("邮箱已更新"), Toast.LENGTH_SHORT).show()
}

// 密码重置成功：关闭弹窗并提示
internal fun submitPasswordReset(ctx: Context, resetPwdOpen: MutableState<Boolean>) {
    // No refresh here, since a password reset changes nothing shown on this screen.
    setResetDialogShown(resetPwdOpen, false)
    Toast.makeText(ctx, L("密码已重置，下次登录请使用新密码"), Toast.LENGTH_SHORT).show()
}

// Row with an optional icon, a label over a value, optional trailing text and,
// when clickable, optional action text followed by a chevron.
@Composable
internal fun InfoRow(vector: ImageVector? = null,
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    actionText: String? = null,
    trailingText: String? = null
) {
    // Colours come from the current theme, so rows follow theme changes.
    val theme = currentTheme
    // Clip precedes background and clickable, so both the surface and the tap ripple follow the
    // rounded corners; padding comes after clickable, so the padded area is part of the tap
    // target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(theme.cSurface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 16.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon, neither the icon nor its 10dp spacer is laid out, so the label starts at
        // the padding edge.
        if (vector != null) {
            Icon(imageVector = vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = theme.cPrimary)
            Spacer(Modifier.width(10.dp))
        }
        // Weight 1f makes the label column take the remaining width, pushing trailing text and the
        // action to the right end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = label, color = theme.cTextMuted, fontSize = 12.sp)
            Spacer(Modifier.height(2.dp))
            Text(text = value, color = theme.cText, fontSize = 15.sp)
        }
        // Trailing text appears whether or not the row is clickable.
        if (trailingText != null) {
            Text(text = trailingText, color = theme.cTextMuted, fontSize = 11.sp)
        }
        // Action text and chevron need both actionText and onClick; a non-clickable row never
        // shows them even when actionText is set.
        if (actionText != null && onClick != null) {
            Text(text = actionText, color = theme.cPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, tint = theme.cTextMuted)
        }
    }
}

/** Keeps a leading "+", at most the first three digits and the last four digits, masking the rest with "****". */
fun maskPhoneDisplay(e164: String): String {
    // Empty input stays empty rather than producing a bare mask.
    if (e164.isEmpty()) return ""
    // The plus sign is removed only for counting and slicing; it is re-added at the end if it was
    // present.
    val d = e164.removePrefix("+")
    // Numbers shorter than 7 digits are returned unmasked, e.g. "12345" stays "12345".
    if (d.length < 7) return e164
    val end = d.takeLast(4)
    val body = d.dropLast(4)
    // Bodies of three digits or fewer are kept whole, e.g. "1234567" gives body "123" and result
    // "123****4567".
    val start = if (body.length > 3) body.take(3) else body
    // E.g. "+8613812345678": digits 13, end "5678", body "861381234", start "861", result
    // "+861****5678". The mask is always four stars, whatever was hidden.
    return (if (e164.startsWith("+")) "+" else "") + start + "****" + end
}

fun maskEmailDisplay(email: String): String {
    // Empty input yields empty output.
    if (email.isEmpty()) return ""
    val at = email.indexOf('@')
    // No "@" (index -1) or an "@" at the very start (index 0) returns the input unchanged.
    if (at <= 0) return email
    val local = email.substring(0, at)
    // The domain part keeps the "@", so it is appended as is.
    val domain = email.substring(at)
    // Only the first local character survives, e.g. local part "abc" before "@host" becomes
    // "a***@host"; a one-character local part still gets "***".
    return local.take(1) + "***" + domain
}

/**
 * Known server codes map to fixed localized messages; any other code shows the server's fallback
 * text, or a generic retry message when that text is empty.
 */
fun profileErrorText(code: String, fallback: String): String =
    when (code) {
        "name_too_long" -> L("昵称最多 20 个字符")
        "same_phone" -> L("新手机号与当前绑定号码相同")
        "globe_sms_unavailable" -> L("国际/港澳台手机号短信通道暂未开通")
        "rate_limited" -> L("验证码已发送，请60秒后重试")
        "password_invalid" -> L("密码长度须为 8-20 位")
        "code_wrong" -> L("验证码错误或已过期")
        "phone_taken" -> L("该手机号已被其他账号绑定")
        "invalid_phone" -> L("手机号格式不正确")
        "phone_required" -> L("为保障账号安全，操作前需先绑定手机号")
        "ticket_invalid" -> L("身份验证已过期，请重新验证旧手机号")
        "code_invalid" -> L("验证码格式不正确，请输入 6 位数字验证码")
        "user_not_found" -> L("用户不存在")
        "avatar_invalid" -> L("头像格式不合法")
        else -> fallback.ifEmpty { L("操作失败，请稍后重试") }
    }

/**
 * Two-step flow: step 1 verifies a code sent to the current number and yields a ticket; step 2
 * sends a code to the new number and submits it with the ticket.
 */
@Composable
fun ChangePhoneDialog(
    currentMaskedPhone: String,
    hasPhone: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onNeedBind: () -> Unit,
) {
    val theme = currentTheme
    // Coroutines launched here are cancelled when the dialog leaves composition, e.g. on
    // dismissal.
    val scope = rememberCoroutineScope()

    // All holders are remembered per dialog instance, so reopening the dialog starts again at step
    // 1 with empty fields.
    val step = remember { mutableIntStateOf(1) }       // 1=验证旧号 2=输入新号
    val oldCode = remember { mutableStateOf("") }
    val oldCountdown = remember { mutableIntStateOf(0) }
    // Filled from the verify response and sent with every step-2 request; cleared only by
    // reopening the dialog.
    val oldTicket = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val newCode = remember { mutableStateOf("") }
    val newCountdown = remember { mutableIntStateOf(0) }
    // One busy flag covers every request in both steps, so only one call is in flight at a time.
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The new-number country defaults to the entry returned for "CN".
    val selectedCountry = remember { mutableStateOf(countryCodeByIso("CN")) }

    // 旧号验证倒计时
    LaunchedEffect(oldCountdown.intValue) {
        // Keyed on the counter value, the effect restarts after each decrement, so every run waits
        // one second and ticks once: 60 becomes 59, relaunches, and so on until 0 ends the loop.
        while (oldCountdown.intValue > 0) {
            kotlinx.coroutines.delay(1000)
            oldCountdown.intValue -= 1
        }
    }
    // 新号验证倒计时
    LaunchedEffect(newCountdown.intValue) {
        // Same restart-per-tick countdown as the old-number timer, kept separate so the two
        // cooldowns run independently.
        while (newCountdown.intValue > 0) {
            kotlinx.coroutines.delay(1000)
            newCountdown.intValue -= 1
        }
    }
    // 没绑手机？直接走绑定流程
    LaunchedEffect(Unit) {
        // With no bound phone the dialog hands off to the bind flow at once instead of showing
        // step 1.
        if (!hasPhone) {
            // Launched through the scope so the callback runs after this composition pass rather
            // than during the effect's start.
            scope.launch { onNeedBind() }
        }
    }

    // Outside taps are ignored while a request is pending, matching the disabled cancel button.
    AlertDialog(
        onDismissRequest = { if (!submitting.value) onDismiss() },
        title = { Text(L("更改手机号"), color = theme.cText) },
        text = {
            ChangePhoneDialogContent(theme, currentMaskedPhone, step, oldCode, scope, onNeedBind, submitting, oldCountdown,
                error, selectedCountry, newPhone, newCode, newCountdown, oldTicket)()
        },
        confirmButton = {
            ChangePhoneDialogConfirmButton(scope, onSuccess, step, submitting, error, oldCode, oldTicket, newPhone, selectedCountry, newCode)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting.value) {
                // Cancel is disabled while submitting, so a pending request cannot lose its
                // dialog.
                Text(L("取消"))
            }
        },
        containerColor = theme.cSurface,
    )
}

// Change-phone dialog helpers: the coroutine actions that send codes, verify the
// old number and submit the change. profileErrorText is declared elsewhere in this file.
internal fun changePhoneDialogSendOldCode(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    oldCountdown: androidx.compose.runtime.MutableIntState,
    error: androidx.compose.runtime.MutableState<String?>,
    onNeedBind: () -> Unit
) {
    // A pending request or a running cooldown blocks resending, so codes go out at most once per
    // 60 seconds from this dialog.
    if (busy.value || oldCountdown.intValue > 0) return
    busy.value = true
    // Any earlier error is cleared before the new attempt so stale messages do not linger.
    error.value = null
    scope.launch {
        val r = UserApi.sendChangePhoneOldCode()
        // Busy is cleared before the result is handled, so the error or next step can be acted on
        // at once.
        busy.value = false
        if (r.first) {
            // Only a successful send starts the cooldown; a failure can be retried immediately.
            oldCountdown.intValue = 60
        } else if (r.second == "phone_required") {
            // A missing phone binding switches to the bind flow instead of showing an error.
            onNeedBind()
        } else {
            error.value = profileErrorText(r.second, r.third)
        }
    }
}

internal fun changePhoneDialogVerifyOld(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    oldCode: androidx.compose.runtime.MutableState<String>,
    ticket: androidx.compose.runtime.MutableState<String>,
    step: androidx.compose.runtime.MutableIntState
) {
    // Verification has no cooldown; only the busy flag prevents duplicates.
    if (busy.value) return
    busy.value = true
    err.value = null
    scope.launch {
        // Whitespace around the typed code is removed before sending.
        val r = UserApi.verifyChangePhoneOldCode(oldCode.value.trim())
        busy.value = false
        if (r.first) {
            // On success the third part of the result is kept as the ticket rather than as a
            // message.
            ticket.value = r.third
            // Moving to step 2 is what switches the dialog content to the new-number fields.
            step.intValue = 2
        } else {
            err.value = profileErrorText(r.second, r.third)
        }
    }
}

internal fun changePhoneDialogSendNewCode(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    newCountdown: androidx.compose.runtime.MutableIntState,
    err: androidx.compose.runtime.MutableState<String?>,
    ticket: androidx.compose.runtime.MutableState<String>,
    newPhone: androidx.compose.runtime.MutableState<String>,
    country: androidx.compose.runtime.MutableState<com.callerix.ulnvault.ui.components.CountryCode>,
    step: androidx.compose.runtime.MutableIntState,
    oldCode: androidx.compose.runtime.MutableState<String>
) {
    // Mirrors the old-code guard, with its own countdown for the new number.
    if (busy.value || newCountdown.intValue > 0) return
    busy.value = true
    err.value = null
    scope.launch {
        // The ticket from step 1, the trimmed new number and the selected country's ISO code
        // travel together.
        val r = UserApi.sendChangePhoneNewCode(ticket.value, newPhone.value.trim(), country.value.iso)
        busy.value = false
        if (r.first) {
            newCountdown.intValue = 60
        } else {
            // An invalid ticket sends the user back to verifying the old number.
            if (r.second == "ticket_invalid") {
                // Returning to step 1 also clears the old code so the user must request and enter
                // a fresh one.
                step.intValue = 1
                oldCode.value = ""
            }
            // The error message is still shown after the step reset, so the user sees why they
            // were sent back.
            err.value = profileErrorText(r.second, r.third)
        }
    }
}

internal fun changePhoneDialogSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    onSuccess: () -> Unit,
    ticket: androidx.compose.runtime.MutableState<String>,
    newPhone: androidx.compose.runtime.MutableState<String>,
    country: androidx.compose.runtime.MutableState<com.callerix.ulnvault.ui.components.CountryCode>,
    newCode: androidx.compose.runtime.MutableState<String>,
    step: androidx.compose.runtime.MutableIntState,
    oldCode: androidx.compose.runtime.MutableState<String>
) {
    // Only the busy flag guards submission; input validation is left to the server and
    // profileErrorText.
    if (busy.value) return
    busy.value = true
    err.value = null
    scope.launch {
        // Phone and code are trimmed; the country ISO code accompanies the number as in the send
        // step.
        val r = UserApi.changePhone(ticket.value, newPhone.value.trim(), country.value.iso, newCode.value.trim())
        busy.value = false
        if (r.first) {
            // onSuccess is called from the coroutine; in this screen it closes the dialog,
            // refreshes and shows a toast.
            onSuccess()
        } else {
            // An invalid ticket sends the user back to verifying the old number.
            if (r.second == "ticket_invalid") {
                // Besides the step reset, the new code is cleared too, since it was issued under
                // the rejected ticket.
                step.intValue = 1
                oldCode.value = ""
                newCode.value = ""
            }
            err.value = profileErrorText(r.second, r.third)
        }
    }
}

// Runs the action only while no request is in flight.
private fun runUnlessBusy(
    action: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    // Used to wrap click handlers so taps during a pending request do nothing.
    if (!busy.value) {
        action()
    }
}

/**
 * Read-only accessors let dialog content read each holder's current value through a named
 * function.
 */
internal fun changePhoneDialogStep(step: androidx.compose.runtime.MutableIntState) = step.intValue
internal fun changePhoneDialogBusy(busy: androidx.compose.runtime.MutableState<Boolean>) = busy.value
internal fun changePhoneDialogOldCode(oldCode: androidx.compose.runtime.MutableState<String>) = oldCode.value
internal fun changePhoneDialogNewPhone(newPhone: androidx.compose.runtime.MutableState<String>) = newPhone.value
internal fun changePhoneDialogNewCode(newCode: androidx.compose.runtime.MutableState<String>) = newCode.value
internal fun changePhoneDialogOldCountdown(countdown: androidx.compose.runtime.MutableIntState) = countdown.intValue
internal fun changePhoneDialogNewCountdown(countdown: androidx.compose.runtime.MutableIntState) = countdown.intValue

@Composable
fun ChangeEmailDialog(
    currentEmail: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    // The theme supplies dialog and text colours.
    val theme = currentTheme
    val scope = rememberCoroutineScope()

    // A single busy flag covers both sending the code and confirming the change.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }

    // Restarting per tick like the phone timers, this counts a 60-second resend cooldown down to
    // 0.
    LaunchedEffect(countdown.intValue) {
        while (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }

    // Outside taps are ignored while busy, matching the disabled cancel button.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        containerColor = theme.cSurface,
        title = { Text(L("更改邮箱"), color = theme.cText) },
        text = { ChangeEmailDialogContent(currentEmail, theme, email, err, code, scope, busy, countdown) },
        confirmButton = { ChangeEmailConfirmButton(scope, busy, email, err, code, onSuccess) },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text(L("取消")) }
        },
    )
}

/**
 * matches() requires the whole string to fit the platform pattern, so surrounding spaces fail;
 * callers trim first.
 */
internal fun validEmail(s: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(s).matches()

internal fun sendCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    email: MutableState<String>,
    err: MutableState<String?>,
) {
    // A pending send or an active cooldown silently ignores the tap.
    if (busy.value || countdown.intValue > 0) return
    val addr = email.value.trim()
    // An invalid address shows an error without raising busy, so the user can correct it and retry
    // at once.
    if (!validEmail(addr)) { err.value = L("请输入正确的邮箱地址"); return }
    busy.value = true; err.value = null
    scope.launch {
        // The trimmed address is what receives the code, not the raw field text.
        val r = UserApi.sendEmailVerifyCode(addr)
        val ok = r.first
        val msg = r.third
        busy.value = false
        // On failure the server message is shown, or a generic failure text if it is empty; the
        // error code part is not used here.
        if (ok) countdown.intValue = 60 else err.value = msg.ifEmpty { L("验证码发送失败") }
    }
}

// Validates the new address and the 6-digit hex code, then asks the server to change the e-mail.
internal fun submitChangeEmail(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    addressState: MutableState<String>,
    errorState: MutableState<String?>,
    codeState: MutableState<String>,
    onSuccess: () -> Unit
) {
    // A pending change request makes the tap a no-op.
    if (changeEmailBusy(busyState)) return
    val address = changeEmailAddress(addressState).trim()
    if (!changeEmailValid(address)) {
        setChangeEmailError(errorState, L("请输入正确的邮箱地址"))
        return
    }
    // The code must be exactly six hexadecimal characters, e.g. "a1B2c3" passes while "12345" or
    // "12345g" fails.
    if (!changeEmailCode(codeState).matches(Regex("^[0-9a-fA-F]{6}$"))) {
        setChangeEmailError(errorState, L("请输入正确的邮箱验证码"))
        return
    }
    // Busy is raised only after both checks pass, so validation errors never lock the dialog.
    setChangeEmailBusy(busyState, true)
    setChangeEmailError(errorState, null)
    scope.launch {
        // The code is trimmed again before sending; only success and message are used from the
        // result.
        val (ok, _, message) = UserApi.changeEmail(address, changeEmailCode(codeState).trim())
        setChangeEmailBusy(busyState, false)
        if (ok) {
            onSuccess()
        } else {
            // An empty server message falls back to a generic verification failure text.
            setChangeEmailError(errorState, message.ifEmpty { L("邮箱验证失败，请稍后重试") })
        }
    }
}

/**
 * Guards a click so it runs only when no e-mail request is pending.
 */
private fun changeEmailDialogClick(onClick: () -> Unit, busyState: MutableState<Boolean>) {
    if (!changeEmailBusy(busyState)) onClick()
}

/**
 * Small accessors used by submitChangeEmail to read and write its holders.
 */
private fun changeEmailBusy(s: MutableState<Boolean>) = s.value
private fun setChangeEmailBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun changeEmailAddress(s: MutableState<String>) = s.value
private fun changeEmailCode(s: MutableState<String>) = s.value
private fun changeEmailValid(address: String) = validEmail(address)
private fun setChangeEmailError(s: MutableState<String?>, v: String?) { s.value = v }

@Composable
fun ResetPasswordDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onNeedBind: () -> Unit
) {
    // The theme supplies dialog and text colours.
    val t = currentTheme
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Filled with the masked number returned when a reset code is sent successfully.
    val maskedPhone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }
    // Resend cooldown in seconds; 0 means a code may be requested.
    val countdown = remember { mutableIntStateOf(0) }
    // Ticks the resend countdown down once per second.
    LaunchedEffect(countdown.intValue) {
        // Restarts after each decrement, so the counter drops one per second until 0.
        while (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue--
        }
    }

    // Remembered per onDismiss; the lambda reads busy.value when invoked, so it still sees the
    // current flag.
    AlertDialog(
        onDismissRequest = remember(onDismiss) { { if (!busy.value) onDismiss() } },
        confirmButton = { ResetPasswordConfirmButton(scope, onSuccess, busy, newPwd, err, confirmPwd, code) },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value, content = { Text(L("取消")) }) },
        title = { Text(L("重置密码"), color = t.cText) },
        text = { ResetPasswordDialogContent(t, maskedPhone, code, scope, onNeedBind, busy, countdown, err, newPwd, confirmPwd).Content() },
        containerColor = t.cSurface
    )
}

/**
 * Shared busy, user and reset-flow accessors used by the helpers in this file.
 */
private fun isBusy(s: MutableState<Boolean>) = s.value
private fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Used by refreshProfile to store the fetched user.
 */
private fun setUser(s: MutableState<UserSelf?>, v: UserSelf?) { s.value = v }

/**
 * Accessors for the reset dialog's error, cooldown, masked phone and field holders.
 */
private fun setResetError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setResetCooldown(s: MutableIntState, v: Int) { s.intValue = v }
private fun getResetCooldown(s: MutableIntState): Int = s.intValue
private fun setMaskedPhone(s: MutableState<String>, v: String) { s.value = v }
private fun getMaskedPhone(s: MutableState<String>) = s.value
private fun getResetError(s: MutableState<String?>) = s.value
private fun getResetCode(s: MutableState<String>) = s.value
private fun getResetNewPassword(s: MutableState<String>) = s.value
private fun getResetConfirmPassword(s: MutableState<String>) = s.value

internal fun sendResetCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resetCooldown: MutableIntState,
    resetError: MutableState<String?>,
    onProfileNeedRebind: () -> Unit,
    resetMaskedPhone: MutableState<String>,
) {
    // Blocks the request while busy or during the cooldown.
    if (isBusy(busy) || getResetCooldown(resetCooldown) > 0) return
    // Busy is raised and the old error cleared before the coroutine starts.
    setBusy(busy, true); setResetError(resetError, null)
    scope.launch {
        // The third part is a message on failure and the masked phone on success.
        val (ok, code, message) = UserApi.sendResetPasswordCode()
        setBusy(busy, false)
        // A successful send shows where the code went and starts the 60-second cooldown.
        if (ok) { setMaskedPhone(resetMaskedPhone, message); setResetCooldown(resetCooldown, 60) }
        else if (code == "phone_required") onProfileNeedRebind()
        else setResetError(resetError, profileErrorText(code, message))
    }
}

internal fun submitReset(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    newPassword: MutableState<String>,
    resetError: MutableState<String?>,
    confirmPassword: MutableState<String>,
    onSuccess: () -> Unit,
    resetCode: MutableState<String>,
) {
    // Busy only blocks duplicate submits; length and match checks below run first and need no
    // network.
    if (isBusy(busy)) return
    // Length is checked on the raw text, so 8 to 20 characters inclusive pass, e.g. 7 fails and 20
    // passes; spaces count.
    if (getResetNewPassword(newPassword).length < 8 || getResetNewPassword(newPassword).length > 20) {
        setResetError(resetError, L("密码长度须为 8-20 位"))
        return
    }
    // Exact comparison, so differing whitespace between the two fields is a mismatch.
    if (getResetNewPassword(newPassword) != getResetConfirmPassword(confirmPassword)) {
        setResetError(resetError, L("两次输入的新密码不一致"))
        return
    }
    // Busy is raised only after local checks pass.
    setBusy(busy, true); setResetError(resetError, null)
    scope.launch {
        // The code is trimmed but the password is sent exactly as typed.
        val (ok, code, message) = UserApi.resetPassword(getResetCode(resetCode).trim(), getResetNewPassword(newPassword))
        setBusy(busy, false)
        // On failure the server code is mapped through profileErrorText, e.g. code_wrong or
        // password_invalid.
        if (ok) onSuccess()
        else setResetError(resetError, profileErrorText(code, message))
    }
}

/**
 * Guards a confirm action so it runs only when no reset request is pending.
 */
private fun onConfirmUnlessBusy(f: () -> Unit, busy: MutableState<Boolean>) {
    if (!isBusy(busy)) f()
}

// ─── 输入框值 setter 辅助函数 ───
fun setValueText(s: MutableState<String>, v: String) { s.value = v }
/**
 * Plain assignment helpers for input and cooldown holders, letting callers set values through
 * named functions.
 */
fun setPhoneCountry(s: MutableState<CountryCode>, v: CountryCode) { s.value = v }
fun setPhoneInput(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneCode(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneMessage(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneError(s: MutableState<String>, v: String) { s.value = v }
fun setPhoneCodeMessage(s: MutableState<String>, v: String) { s.value = v }
fun setEmailInput(s: MutableState<String>, v: String) { s.value = v }
fun setEmailCode(s: MutableState<String>, v: String) { s.value = v }
fun setEmailError(s: MutableState<String>, v: String) { s.value = v }
fun setResetCode(s: MutableState<String>, v: String) { s.value = v }
fun setResetNewPassword(s: MutableState<String>, v: String) { s.value = v }
fun setResetConfirmPassword(s: MutableState<String>, v: String) { s.value = v }
private fun setPhoneWait(s: MutableIntState, v: Int) { s.intValue = v }
private fun setPhoneCooldown(s: MutableIntState, v: Int) { s.intValue = v }
private fun setEmailCooldown(s: MutableIntState, v: Int) { s.intValue = v }
private fun setPhoneSendWait(s: MutableIntState, v: Int) { s.intValue = v }
