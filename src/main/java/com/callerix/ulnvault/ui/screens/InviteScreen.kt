/*
 * Renders a scrollable invite screen that fetches the current user's record once. It then shows an
 * invite URL built from that record's aff_code, the code itself, three referral counters and fixed
 * rule text. InviteScreen keeps the fetched UserSelf in local state. Until the fetch completes, or
 * if it throws, that state stays null and every field falls back to an empty code or zero. The two
 * copy buttons are built by CopyRow and call copyText, which places the value on the system
 * clipboard and shows a short toast, while StatRow lays out each label and value pair.
 */
package com.callerix.ulnvault.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.ui.components.Card
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * Shows the user's invite link and referral stats.
 */
@Composable
fun InviteScreen(onBack: () -> Unit) {
    val t = currentTheme
    val ctx = LocalContext.current
    // Starts as null and is filled by the effect below. Assigning it triggers a recomposition, so
    // the link, code and stat cards redraw with the fetched values.
    var self by remember { mutableStateOf<UserSelf?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition rather than on
    // every recomposition. runCatching swallows any exception from getSelf, which leaves self null
    // and the screen on its defaults.
    LaunchedEffect(Unit) {
        runCatching { self = UserApi.getSelf() }
    }

    // orEmpty maps both a missing user and a null aff_code to an empty string. Before the fetch,
    // the link is therefore still built, with nothing after the aff parameter.
    val code = self?.aff_code.orEmpty()
    val link = "https://portal.example/register?aff=$code"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = L("返回"),
                    tint = t.cText,
                )
            }
            PageHeader(title = L("邀请奖励"))
        }

        Spacer(Modifier.height(12.dp))

        // Invite link
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(L("我的邀请链接"), color = t.cTextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = link,
                    color = t.cPrimary,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(10.dp))
                // Copies the whole link string. The third argument only becomes the ClipData
                // label; it is not part of the copied text.
                CopyRow(L("复制邀请链接")) { copyText(ctx, link, "invite_link") }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Invite code
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(L("邀请码"), color = t.cTextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = code.ifEmpty { "--" },
                    color = t.cText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                CopyRow(L("复制邀请码")) { copyText(ctx, code, "aff_code") }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Stats
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(L("奖励统计"), color = t.cTextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Each counter defaults to zero while self is null, so the rows render before the
                // fetch finishes. The quota fields default to 0L because Constants.formatPoints is
                // given Long values here.
                StatRow(L("邀请人数"), LF("%s 人", self?.aff_count ?: 0))
                StatRow(L("可用奖励算力点"), Constants.formatPoints(self?.aff_quota ?: 0L))
                StatRow(L("累计奖励算力点"), Constants.formatPoints(self?.aff_history_quota ?: 0L))
            }
        }

        Spacer(Modifier.height(12.dp))

        // Reward rules
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(L("规则说明"), color = t.cTextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // The rule lines are rendered in list order, each with 3dp vertical padding to
                // space them apart.
                listOf(
                    L("1. 分享你的专属邀请链接给好友"),
                    L("2. 好友通过链接注册并充值后，你将获得奖励"),
                    L("3. 奖励额度可用于 API 调用与订阅"),
                ).forEach { line ->
                    Text(
                        text = line,
                        color = t.cText,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 3.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Looks up the clipboard service and casts it to ClipboardManager. setPrimaryClip replaces
 * whatever was on the clipboard before, and the toast then confirms the copy. It is called from
 * click handlers, so it runs on the UI thread that Toast needs.
 */
private fun copyText(ctx: Context, value: String, label: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, value))
    Toast.makeText(ctx, L("已复制"), Toast.LENGTH_SHORT).show()
}

@Composable
private fun CopyRow(label: String, onClick: () -> Unit) {
    val t = currentTheme
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(t.cPrimary.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.ContentCopy,
                contentDescription = label,
                modifier = Modifier.size(14.dp),
                tint = t.cPrimary,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                color = t.cPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    val t = currentTheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = t.cTextSecondary,
            fontSize = 13.sp,
        )
        Text(
            value,
            color = t.cText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
