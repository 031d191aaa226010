/*
 * Renders the profile-edit body as a composable function over padding values, reading the current
 * user and a loading flag from MutableState holders supplied by the caller. The code never writes
 * to the user: each tappable row only sets a show flag (avatar sheet, name dialog, phone, email or
 * password), and the nickname row first copies the current display name into nameDraft so the
 * dialog starts from the saved value rather than an old draft. The caller observes those flags and
 * opens the matching UI. While loading is true, only a centered spinner is drawn.
 */
package com.callerix.ulnvault.ui.screens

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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * 个人资料编辑主体
 * - 头像（点击弹出底部预设选择）
 * - 昵称
 * - 用户名（只读）
 * - 手机号（脱敏 + 绑定/更改按钮）
 * - 邮箱（脱敏 + 绑定/更改按钮）
 * - 登录密码（重置按钮）
 */
class ProfileEditScreenContent(
    private val loading: MutableState<Boolean>,
    private val theme: AppTheme,
    private val showAvatarSheet: MutableState<Boolean>,
    private val user: MutableState<UserSelf?>,
    private val nameDraft: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>,
    private val showChangePhone: MutableState<Boolean>,
    private val showChangeEmail: MutableState<Boolean>,
    private val showResetPwd: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {

    /**
     * Because the class implements a composable function of PaddingValues, an instance can be
     * passed wherever a content lambda taking padding is expected, and its state holders outlive
     * any single recomposition.
     */
    @Composable
    override fun invoke(pv: PaddingValues) {
        // Reading loading.value during composition makes a change to the flag recompose this
        // content, switching between the spinner and the form.
        if (loading.value) {
            Box(
                Modifier.fillMaxSize().padding(pv),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = theme.cPrimary) }
            // The early return keeps the form from composing at all while loading, so no row reads
            // a user value that has not arrived yet.
            return
        }

        // The caller's padding is applied before verticalScroll, so those insets stay fixed
        // outside the scrolling area, while the inner 16.dp padding scrolls with the rows.
        Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            /* --- 头像块（点击打开选择） --- */
            Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(theme.cSurface)
                    .clickable { showAvatarSheet.value = true }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 预设头像优先：命中预设时直接显示预设头像，否则显示首字母
                if (presetIndexOf(user.value?.avatar_url) != null) {
                    // This branch runs only when presetIndexOf returns a non-null index for the
                    // avatar URL; otherwise the initial-letter circle below is drawn at the same
                    // 56 size.
                    PresetAvatar(user.value?.avatar_url, size = 56)
                } else {
                    // This fallback circle uses the primary color at 15% alpha as its background,
                    // with the letter in full primary color on top.
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(theme.cPrimary.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The initial comes from the first character of display_name, then
                        // username, then "?", and is uppercased. For example, display_name "alice"
                        // gives "A"; a null display_name with username "bob" gives "B"; a null
                        // user gives "?".
                        val initial = (user.value?.display_name?.take(1)
                            ?: user.value?.username?.take(1) ?: "?")
                            .uppercase()
                        Text(
                            initial,
                            color = theme.cPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // This gap separates the avatar from the label column.
                Spacer(Modifier.width(14.dp))
                // weight(1f) makes the label column take the remaining width, which pushes the
                // chevron to the far end of the row.
                Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(L("头像"), color = theme.cText, fontSize = 15.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(L("点击选择预设头像"), color = theme.cTextMuted, fontSize = 12.sp)
                }
                // The null content description marks the chevron as decorative; the clickable row
                // itself carries the action.
                Icon(Icons.Filled.ChevronRight, null, tint = theme.cTextMuted)
            }

            /* --- 昵称 --- */
            InfoRow(
                label = L("昵称"),
                value = user.value?.display_name?.takeIf { it.isNotEmpty() } ?: L("未设置"),
                onClick = {
                    nameDraft.value = user.value?.display_name ?: ""
                    showNameDialog.value = true
                },
                vector = null
            )

            /* --- 用户名（只读） --- */
            InfoRow(
                label = L("用户名"),
                value = user.value?.username ?: "",
                onClick = null,
                vector = null,
                trailingText = L("不可修改")
            )

            /* --- 手机号 --- */
            val ph = user.value?.phone.orEmpty()
            // The action label switches to the bind text when the phone is empty and to the change
            // text otherwise, but both open the same showChangePhone flow. The displayed value is
            // whatever maskPhoneDisplay returns, even for an empty string.
            InfoRow(
                label = L("手机号"),
                value = maskPhoneDisplay(ph),
                actionText = if (ph.isEmpty()) L("去绑定") else L("更改"),
                onClick = { showChangePhone.value = true },
                vector = Icons.Filled.PhoneAndroid
            )

            /* --- 邮箱 --- */
            val em = user.value?.email.orEmpty()
            // The email row mirrors the phone row: the label depends on whether the email is
            // empty, and the masked value comes from maskEmailDisplay.
            InfoRow(
                label = L("邮箱"),
                value = maskEmailDisplay(em),
                actionText = if (em.isEmpty()) L("去绑定") else L("更改"),
                onClick = { showChangeEmail.value = true },
                vector = Icons.Filled.Email
            )

            /* --- 登录密码 --- */
            InfoRow(
                label = L("登录密码"),
                value = "••••••••",
                actionText = L("重置"),
                onClick = { showResetPwd.value = true },
                vector = Icons.Filled.Lock
            )

            // This footnote sits last inside the scrolling column, so it follows the password row
            // and scrolls with the other rows.
            Text(
                L("为保障账号安全，更改手机号需先验证旧手机号，重置密码需验证当前绑定手机号。"),
                color = theme.cTextMuted,
                fontSize = 11.sp,
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 4.dp)
            )
        }
    }
}
