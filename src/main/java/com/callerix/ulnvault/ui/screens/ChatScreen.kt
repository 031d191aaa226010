/*
 * Renders one chat session: it loads the session's model name and history once, lists the
 * messages, and sends new text, with an optional picked image, whose reply streams back into the
 * same list. A picked image is decoded and shrunk off the main thread by loadPickedImage and held
 * as pending until it is sent. send builds the outgoing history from the shared messages list and
 * appends an empty assistant placeholder. The ChatApi.streamChat callbacks then fill that
 * placeholder by index, and inserting a reasoning entry before it shifts that index. Bubble and
 * ThinkingBubble draw the entries; Bubble's long-press menu copies text and can start shareTemp.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.AgentMessage
import com.callerix.ulnvault.data.api.ChatApi
import com.callerix.ulnvault.ui.chat.MarkdownText
import com.callerix.ulnvault.ui.chat.PendingChatImage
import com.callerix.ulnvault.ui.chat.ChatShareHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.callerix.ulnvault.ui.components.LoadingView
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

@Composable
fun ChatScreen(tenantId: String, sessionId: Long, onBack: () -> Unit) {
    val t = currentTheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Stays empty until the session loads. The header shows it only when it is non-empty, and it
    // is passed to streamChat as it stands, so a failed load sends an empty string.
    var model by remember { mutableStateOf("") }
    var input by remember { mutableStateOf("") }
    // Cleared once the first fetch returns, whether or not it found a session.
    var loading by remember { mutableStateOf(true) }
    // Blocks a second send while a reply is streaming. Only the done or error callback clears it.
    var sending by remember { mutableStateOf(false) }
    var pendingImage by remember { mutableStateOf<PendingChatImage?>(null) }
    // Disables the picker button while a picked image is still being decoded.
    var picking by remember { mutableStateOf(false) }

    // GetContent gives a null uri when the user cancels, and nothing changes then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                picking = true
                val img = loadPickedImage(ctx, uri)
                picking = false
                // A failed decode returns null and leaves any earlier pending image in place.
                if (img != null) pendingImage = img
            }
        }
    }

    // A single list serves both for drawing and for building the history that is sent. Adding to
    // it or replacing an element triggers recomposition.
    val messages = remember { mutableStateListOf<UiMessage>() }

    // The Unit key runs this only once per entry into composition. If getSession returns null, the
    // list and the model stay empty.
    LaunchedEffect(Unit) {
        val info = ChatApi.getSession(tenantId, sessionId)
        if (info != null) {
            model = info.model_name
            messages.addAll(info.messages.map { UiMessage(it.role, it.content) })
        }
        loading = false
    }

    // Keying on the last entry's content length as well as the list size re-runs this for every
    // streamed chunk, so the view keeps following a growing reply.
    LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    fun send() {
        val txt = input.trim()
        val pi = pendingImage
        // Whitespace-only text with no image counts as nothing to send.
        if ((txt.isEmpty() && pi == null) || sending) return
        // The field and the pending image are cleared before the request starts, so the same
        // content cannot be sent twice.
        input = ""; pendingImage = null; sending = true
        val imgBm = pi?.bitmap?.asImageBitmap()
        // Text may be empty here when only an image is sent; the bubble then shows just the image.
        messages.add(UiMessage("user", txt, imgBm))

        // The pending image travels with the last message of the history.
        val filtered = messages.filter { it.role != "thinking" }
        val chatMsgs = filtered
            .mapIndexed { i, m ->
                val imgUrl = if (i == filtered.lastIndex && pi != null) pi.dataUrl else null
                AgentMessage(m.role, m.content, imgUrl)
            }

        // This is the index the placeholder is about to take. The callbacks address it by
        // position, not by identity.
        var streamIdx = messages.size
        messages.add(UiMessage("assistant", "", streaming = true))
        // -1 means no thinking entry has been inserted yet for this reply.
        var thinkIdx = -1

        scope.launch {
            ChatApi.streamChat(tenantId, chatMsgs, model, sessionId,
                // answer chunk
                { c ->
                    val at = messages[streamIdx]
                    messages[streamIdx] = at.copy(content = at.content + c, streaming = true)
                },
                // reasoning chunk: shown in its own bubble right before the answer
                { c ->
                    if (thinkIdx < 0) {
                        // Inserting at streamIdx pushes the placeholder down one place. With the
                        // placeholder at 4, thinking takes 4, the answer moves to 5, and streamIdx
                        // follows it.
                        messages.add(streamIdx, UiMessage("thinking", ""))
                        thinkIdx = streamIdx; streamIdx++
                    }
                    val at = messages[thinkIdx]
                    messages[thinkIdx] = at.copy(content = at.content + c)
                },
                // done
                {
                    // Clearing streaming lets Bubble switch from plain text with a cursor to
                    // MarkdownText and enables long-press.
                    sending = false
                    val at = messages[streamIdx]
                    messages[streamIdx] = at.copy(streaming = false)
                },
                // error
                { err ->
                    sending = false
                    val at = messages[streamIdx]
                    // Any partial answer received so far is replaced by the error text.
                    messages[streamIdx] = at.copy(content = "⚠️ $err", streaming = false)
                }
            )
        }
    }

    Column(Modifier.fillMaxSize().background(t.cBackground)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"), tint = t.cText) }
            Text(L("对话"), color = t.cText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (model.isNotEmpty()) Text(model, color = t.cTextMuted, fontSize = 12.sp)
        }
        // While the history loads, LoadingView stands in for the list and the input area.
        if (loading) { LoadingView() } else {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                itemsIndexed(messages) { idx, m ->
                    when {
                        m.role == "thinking" -> ThinkingBubble(m.content)
                        m.role == "assistant" && Regex("https?://").containsMatchIn(m.content) &&
                            (messages.drop(idx + 1).isEmpty() || messages.drop(idx + 1).any { it.role == "user" }) -> {
                            // This branch passes streaming as false, so a reply still streaming is
                            // drawn with MarkdownText and no cursor once a link appears in it.
                            Bubble("🎬 ${m.content.trim()}", false, false, canShare = false, shareUrl = m.content.trim())
                        }
                        else -> Bubble(m.content, m.role == "user", m.streaming, m.image)
                    }
                }
                // Scrolling targets the last message, not this spacer, which only adds a gap below
                // it.
                item { Spacer(Modifier.height(4.dp)) }
            }
            // imePadding keeps the pending preview and the input row above the soft keyboard.
            Column(Modifier.fillMaxWidth().background(t.cSurface).imePadding()) {
                pendingImage?.let { p ->
                    Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                        Image(p.bitmap.asImageBitmap(), contentDescription = L("待发送图片"), modifier = Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)))
                        // Removing the preview discards the pending image, so the next send goes
                        // out without it.
                        IconButton(onClick = { pendingImage = null }, modifier = Modifier.align(Alignment.TopEnd).size(40.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = L("移除"), tint = Color.White, modifier = Modifier.size(18.dp).background(Color.Black, CircleShape).clip(CircleShape).wrapContentSize(Alignment.Center))
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Bottom) {
                    // Picking is blocked while a reply streams or an earlier pick is still
                    // decoding.
                    IconButton(onClick = { picker.launch("image/*") }, enabled = !sending && !picking) {
                        Icon(Icons.Filled.AddPhotoAlternate, contentDescription = L("选择图片"), tint = t.cPrimary)
                    }
                    // The field grows to at most three lines and then scrolls.
                    TextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), placeholder = { Text(L("输入消息…"), color = t.cTextMuted, fontSize = 14.sp) }, maxLines = 3, shape = RoundedCornerShape(14.dp), colors = TextFieldDefaults.colors(focusedTextColor = t.cText, unfocusedTextColor = t.cText, focusedContainerColor = t.cInputBg, unfocusedContainerColor = t.cInputBg, cursorColor = t.cPrimary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    Spacer(Modifier.width(8.dp))
                    IconButton(onClick = { send() }, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (sending) t.cBorder else t.cPrimary).padding(10.dp), enabled = !sending) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = L("发送"), tint = if (t.isDark) Color(0xFF0F1117) else Color.White)
                    }
                }
            }
            Text(L("本内容由 AI 生成，请注意甄别"), color = t.cTextMuted, fontSize = 10.sp, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), textAlign = TextAlign.Center)
        }
    }
}

/**
 * Draws one message, aligned right for the user and left otherwise, with an optional image above
 * the text. A long press, or the MarkdownText callback, opens a menu offering copy and, when
 * canShare is set, a temporary share page. The sharing flag shows progress text inside the bubble
 * until shareTemp returns.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Bubble(
    text: String,
    isUser: Boolean,
    streaming: Boolean = false,
    image: ImageBitmap? = null,
    canShare: Boolean = false,
    shareUrl: String? = null
) {
    val t = currentTheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Box {
            Column(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (isUser) t.cPrimary else t.cSurface)
                    .combinedClickable(
                        onClick = { },
                        onLongClick = { if (!streaming && text.isNotBlank()) expanded = true }
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                if (image != null) {
                    Image(image, contentDescription = L("已发送图片"), modifier = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)))
                    if (text.isNotBlank()) Spacer(Modifier.height(8.dp))
                }
                // While streaming, the text is plain, with a block cursor appended and an ellipsis
                // standing in for empty text.
                if (streaming) {
                    Text(text.ifEmpty { "…" } + "▋", color = if (isUser) (if (t.isDark) Color(0xFF0F1117) else Color.White) else t.cText, fontSize = 14.sp, lineHeight = 21.sp)
                } else if (text.isNotBlank() || image == null) {
                    // Both the long press and this callback set the same expanded flag, so both
                    // open the menu.
                    MarkdownText(text.ifEmpty { "…" }, if (isUser) (if (t.isDark) Color(0xFF0F1117) else Color.White) else t.cText) { if (text.isNotBlank()) expanded = true }
                }
                if (canShare && sharing) {
                    Spacer(Modifier.height(6.dp))
                    Text(L("正在生成分享链接…"), color = t.cTextMuted, fontSize = 11.sp)
                }
            }
            DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                if (text.length > 0) {
                    DropdownMenuItem(text = { Text(L("复制")) }, onClick = {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("text", text))
                        expanded = false
                    })
                }
                if (canShare) {
                    // Sharing starts only when no shareUrl was given and none is already running.
                    // The menu closes either way.
                    DropdownMenuItem(text = { Text(if (sharing) L("正在生成分享链接…") else L("生成临时分享页")) }, onClick = {
                        if (shareUrl == null && !sharing) { sharing = true; scope.launch { shareTemp(ctx, text); sharing = false } }
                        expanded = false
                    })
                }
            }
        }
    }
}

/**
 * Shows reasoning text, muted and always left-aligned, under a fixed heading, with no menu.
 */
@Composable
private fun ThinkingBubble(text: String) {
    val t = currentTheme
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        Column(
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(t.cInputBg)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(L("💭 思考中…"), color = t.cTextMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(text, color = t.cTextMuted, fontSize = 12.sp)
        }
    }
}

/** The picked image, shrunk to at most 1024 px a side, with its JPEG data URL; null when it can't be read. */
internal suspend fun loadPickedImage(ctx: Context, uri: Uri): PendingChatImage? = withContext(Dispatchers.IO) {
    runCatching {
        // Both !! assertions throw inside runCatching, so a stream that cannot be opened or cannot
        // be decoded yields null.
        val src = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
        // The longer side sets the scale. A 4000×3000 image gives 1024/4000 = 0.256 and becomes
        // 1024×768, while images of 1024 px or less keep scale 1 and the source bitmap.
        val scale = minOf(1f, 1024f / maxOf(src.width, src.height))
        val bm = if (scale < 1f) Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
        // JPEG quality is 85. The bitmap kept for preview is the scaled one, not the compressed
        // bytes.
        val jpeg = ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks.
        PendingChatImage(bm, "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
    }.getOrNull()
}

/** Publishes [text] as a temporary share page and offers its link. */
private suspend fun shareTemp(ctx: Context, text: String) = ChatShareHelper.share(ctx, null, text) { }
