/*
 * Renders a sheet body where the user picks one of the preset avatars, laid out four per row, or
 * keeps the current one. Each cell's position becomes a "preset:<index>" key. The cell whose index
 * matches presetIndexOf of the user's current avatar_url gets a primary-colour ring. Either choice
 * first sets showAvatarSheet to false, then passes the key, the scope, the context and the shared
 * state holders to saveProfile.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: it reads user, writes showAvatarSheet, and only forwards scope,
 * context, savingProfile and loading to saveProfile.
 */
@Composable
fun ProfileEditSheetContent(
    theme: AppTheme,
    scope: CoroutineScope,
    context: Context,
    user: MutableState<UserSelf?>,
    showAvatarSheet: MutableState<Boolean>,
    savingProfile: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题
        Text(
            text = L("选择头像"),
            color = theme.cText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = L("预设头像，无需上传照片"),
            color = theme.cTextMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(16.dp))

        // 头像网格
        PRESET_AVATARS.chunked(4).forEachIndexed { row, chunk ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The chunk's elements are ignored and only their position counts, so index = row
                // * 4 + col. For example, row 2, col 1 gives 9. A last row with fewer than four
                // avatars keeps numbering on from the rows before it.
                chunk.forEachIndexed { col, _ ->
                    val index = row * 4 + col
                    // Reading user.value inside composition ties the highlight to that state, so a
                    // changed avatar_url redraws the ring.
                    val currentKey = user.value?.avatar_url
                    // Only a cell whose index equals the result is ringed. A key that matches no
                    // index leaves every cell plain.
                    val isSelected = presetIndexOf(currentKey) == index
                    Box(
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 3.dp padding applies whether or not the border is drawn, so selected
                        // and unselected avatars take the same space. Clipping before clickable
                        // keeps the press feedback inside the circle.
                        PresetAvatar(
                            avatarUrl = "preset:$index",
                            size = 60,
                            modifier = Modifier
                                // 选中时显示主色描边，未选中时描边宽度为 0
                                .border(
                                    width = if (isSelected) 3.dp else 0.dp,
                                    color = if (isSelected) theme.cPrimary else Color.Transparent,
                                    shape = CircleShape,
                                )
                                .padding(3.dp)
                                .clip(CircleShape)
                                .then(
                                    Modifier.clickable(
                                        enabled = true,
                                        onClick = {
                                            showAvatarSheet.value = false
                                            saveProfile(
                                                scope = scope,
                                                savingProfile = savingProfile,
                                                context = context,
                                                user = user,
                                                loading = loading,
                                                avatarKey = "preset:$index",
                                            )
                                        },
                                    ),
                                ),
                        )
                    }
                }
            }
        }

        // 关闭弹窗并以空头像键保存
        TextButton(
            onClick = {
                showAvatarSheet.value = false
                saveProfile(
                    scope = scope,
                    savingProfile = savingProfile,
                    context = context,
                    user = user,
                    loading = loading,
                    avatarKey = "",
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
        ) {
            // Uses the same muted colour as the subtitle rather than the primary colour, so it
            // reads as the secondary choice next to the avatars.
            Text(
                L("保持现有头像"),
                color = theme.cTextMuted,
                fontSize = 14.sp,
            )
        }
    }
}
