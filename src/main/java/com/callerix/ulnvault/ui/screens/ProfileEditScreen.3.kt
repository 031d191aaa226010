package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 重拉 self，然后结束 loading。 */
private suspend fun ProfileEditScreenRefresh(
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>
) {
    ProfileEditScreenLambda6(self, UserApi.getSelf())
    // Runs only after getSelf returns, so loading stays true if that call throws.
    ProfileEditScreenLambda9(loading, false)
}

/** 公共保存：调接口 → toast → 成功后刷新。 */
private fun ProfileEditScreenSaveProfile(
    scope: kotlinx.coroutines.CoroutineScope,
    saving: MutableState<Boolean>,
    ctx: android.content.Context,
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>,
    displayName: String? = null,
    avatarUrl: String? = null
) {
    // A save already in flight makes further taps no-ops; the flag is set before launch so a
    // second tap before the coroutine starts is rejected too.
    if (ProfileEditScreenLambda20(saving)) return
    ProfileEditScreenLambda21(saving, true)
    scope.launch {
        val (ok, code, msg) = UserApi.updateProfile(displayName, avatarUrl)
        // Cleared before the result is checked, so success and failure both re-enable saving; an
        // exception from updateProfile would leave it set.
        ProfileEditScreenLambda21(saving, false)
        if (!ok) {
            Toast.makeText(ctx, profileErrorText(code, msg), Toast.LENGTH_SHORT).show()
            return@launch
        }
        Toast.makeText(ctx, L("已保存"), Toast.LENGTH_SHORT).show()
        // Reloads self only after a successful save, in the same coroutine.
        ProfileEditScreenRefresh(self, loading)
    }
}

fun ProfileEditScreenLambda5(self: MutableState<UserSelf?>): UserSelf? = self.value

fun ProfileEditScreenLambda8(editProfileOpen: MutableState<Boolean>): Boolean = editProfileOpen.value

/**
 * Writes whatever state is passed; the refresh also uses it to clear loading.
 */
private fun ProfileEditScreenLambda9(editProfileOpen: MutableState<Boolean>, value: Boolean) { editProfileOpen.value = value }

private fun ProfileEditScreenLambda11(editIntroOpen: MutableState<Boolean>): Boolean = editIntroOpen.value

fun ProfileEditScreenLambda12(editIntroOpen: MutableState<Boolean>, value: Boolean) { editIntroOpen.value = value }

private fun ProfileEditScreenLambda14(editNicknameOpen: MutableState<Boolean>): Boolean = editNicknameOpen.value

fun ProfileEditScreenLambda15(editNicknameOpen: MutableState<Boolean>, value: Boolean) { editNicknameOpen.value = value }

fun ProfileEditScreenLambda17(nickInput: MutableState<String>): String = nickInput.value

fun ProfileEditScreenLambda20(saving: MutableState<Boolean>): Boolean = saving.value

private fun ProfileEditScreenLambda21(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun ProfileEditScreenLambda23(editPhoneOpen: MutableState<Boolean>): Boolean = editPhoneOpen.value

fun ProfileEditScreenLambda24(editPhoneOpen: MutableState<Boolean>, value: Boolean) { editPhoneOpen.value = value }

private fun ProfileEditScreenLambda26(resetPwdOpen: MutableState<Boolean>): Boolean = resetPwdOpen.value

fun ProfileEditScreenLambda27(resetPwdOpen: MutableState<Boolean>, value: Boolean) { resetPwdOpen.value = value }

private fun ProfileEditScreenLambda29(editEmailOpen: MutableState<Boolean>): Boolean = editEmailOpen.value

fun ProfileEditScreenLambda30(editEmailOpen: MutableState<Boolean>, value: Boolean) { editEmailOpen.value = value }

// 手机号更换成功：关闭弹窗，刷新资料并提示
private fun ProfileEditScreenLambda39Lambda38(
    scope: CoroutineScope,
    ctx: Context,
    editPhoneOpen: MutableState<Boolean>,
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>
) {
    ProfileEditScreenLambda24(editPhoneOpen, false)
    // Launched rather than awaited, so the dialog closes and the toast shows without waiting for
    // the reload.
    scope.launch { ProfileEditScreenRefresh(self, loading) }
    Toast.makeText(ctx, L("手机号已更换"), Toast.LENGTH_SHORT).show()
}

// 邮箱更新成功：关闭弹窗，刷新资料并提示
private fun ProfileEditScreenLambda45Lambda44(
    scope: CoroutineScope,
    ctx: Context,
    editEmailOpen: MutableState<Boolean>,
    self: MutableState<UserSelf?>,
    loading: MutableState<Boolean>
) {
    ProfileEditScreenLambda30(editEmailOpen, false)
    scope.launch { ProfileEditScreenRefresh(self, loading) }
    Toast.makeText(ctx, L("邮箱已更新"), Toast.LENGTH_SHORT).show()
}

// 密码重置成功：关闭弹窗并提示
private fun ProfileEditScreenLambda49Lambda48(ctx: Context, resetPwdOpen: MutableState<Boolean>) {
    // No profile reload follows a password reset, unlike the phone and email paths.
    ProfileEditScreenLambda27(resetPwdOpen, false)
    Toast.makeText(ctx, L("密码已重置，下次登录请使用新密码"), Toast.LENGTH_SHORT).show()
}
