package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.data.api.ShareRepository
import androidx.compose.foundation.ExperimentalFoundationApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.chat.MarkdownText
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

//
// — 气泡（Markdown + 图片 + 长按）————————————————————————————
//

// Draws one chat message bubble with its text, image, thinking hint, streaming cursor and share menu.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ZClawBubble(
    role: String,
    text: String,
    image: ImageBitmap?,
    thinking: Boolean,
    shareId: String,
    streaming: Boolean = false,
) {
    val t = currentTheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    val isUser = role == "user"
    val isAssistant = role == "assistant"
    // The thinking hint shows only until the first assistant text arrives. After that the
    // streaming or Markdown branch renders instead.
    val showThinking = isAssistant && thinking && text.isEmpty()

    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The menu lives inside this box, so it opens anchored to the bubble rather than the
        // full-width row.
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isUser) t.cPrimary else t.cSurface)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = {
                            if (!streaming && text.isNotBlank()) menuOpen = true
                        },
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = L("已发送图片"),
                        modifier = Modifier
                            .size(180.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    // The gap is added only when text follows the image.
                    if (text.isNotBlank()) Spacer(Modifier.height(8.dp))
                }
                if (showThinking) {
                    Text(L("💭 思考中…"), color = t.cTextMuted, fontSize = 14.sp)
                } else if (streaming) {
                    // While streaming, the text is shown plain rather than as Markdown, with a
                    // block cursor appended. Empty text shows "…▋".
                    Text(
                        (text.ifEmpty { "…" } + "▋"),
                        color = t.cText,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                } else if (text.isBlank() && image != null) {
                    // 仅图片气泡，不显示占位
                } else {
                    // MarkdownText takes the same long-press guard, so a long press on the
                    // rendered text opens the same menu under the same conditions.
                    MarkdownText(
                        text = text.ifEmpty { "…" },
                        color = if (isUser) {
                            // User bubbles sit on cPrimary, so their text is near-black in dark
                            // themes and white in light ones.
                            if (t.isDark) Color(0xFF0F1117) else Color.White
                        } else {
                            t.cText
                        },
                        onLongPress = {
                            if (!streaming && text.isNotBlank()) menuOpen = true
                        },
                    )
                }
                if (isAssistant && sharing) {
                    Spacer(Modifier.height(6.dp))
                    Text(L("正在生成分享链接…"), color = t.cTextMuted, fontSize = 11.sp)
                }
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(L("复制")) },
                    onClick = {
                        menuOpen = false
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("ZClaw", text))
                        Toast.makeText(ctx, L("已复制"), Toast.LENGTH_SHORT).show()
                    },
                )
                // Sharing is offered only on assistant replies. Copy is offered for both roles.
                if (isAssistant) {
                    DropdownMenuItem(
                        text = { Text(L("分享")) },
                        onClick = {
                            menuOpen = false
                            scope.launch {
                                // The sharing flag drives the "generating link" hint below the
                                // bubble while the share info is fetched.
                                sharing = true
                                val info = ShareRepository.getInfo(shareId)
                                sharing = false
                                // A reply can be shared only if this message's id is in the
                                // server's shared list. Otherwise the user is told to enable it on
                                // the share page, and no link is sent.
                                if (shareId !in info.sharedMessageIds) {
                                    Toast.makeText(ctx, L("请在分享页开启本条消息的分享"), Toast.LENGTH_SHORT).show()
                                    return@launch
                                }
                                // The link comes from the conversation token returned by getInfo,
                                // not from the message id.
                                val url = ShareRepository.shareUrl(info.token)
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, url)
                                }
                                ctx.startActivity(Intent.createChooser(send, L("分享对话")))
                            }
                        },
                    )
                }
            }
        }
    }
}
