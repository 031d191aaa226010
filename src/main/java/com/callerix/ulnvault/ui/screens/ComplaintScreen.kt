/*
 * Builds a complaint screen in Compose. It loads a notice and the user's own tickets from
 * ComplaintApi once on entry. It then shows the handling process with copyable contact details, a
 * form for type, contact and description, and the ticket list. All mutable state is remembered
 * inside ComplaintScreen, and submit validates locally before calling ComplaintApi.submit in a
 * coroutine; on success it clears the description and refetches the tickets. ContactRow, TypeChip
 * and TicketRow hold no state and draw only from their parameters and currentTheme.
 */
package com.callerix.ulnvault.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.api.ComplaintApi
import com.callerix.ulnvault.ui.components.Card
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.components.StatusBadge
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ComplaintScreen(onBack: () -> Unit) {
    val theme = currentTheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts as a default ComplaintApi.Notice() and is replaced once the initial load returns, so
    // the first frames draw from those default values.
    var notice by remember { mutableStateOf(ComplaintApi.Notice()) }
    var tickets by remember { mutableStateOf<List<ComplaintApi.Item>>(emptyList()) }
    // Only the initial load clears this flag; a later refetch after submit replaces the tickets
    // without showing the loading text again.
    var loading by remember { mutableStateOf(true) }

    // 表单状态
    var selectedType by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // These two fields go together: submitMsg is the text under the form, and submitOk picks
    // success or error colour for it.
    var submitMsg by remember { mutableStateOf("") }
    var submitOk by remember { mutableStateOf(false) }

    // ── 复制文本到剪贴板 ──────────────────────────────────────────
    fun copy(text: String, label: String) {
        // A blank value is skipped, so no empty clip is written and no toast is shown; the label
        // becomes the clip's description.
        if (text.isBlank()) return
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(ctx, L("已复制"), Toast.LENGTH_SHORT).show()
    }

    // 校验描述长度后提交，成功则清空描述并刷新工单列表
    fun submit() {
        // Both limits are checked on the trimmed text, counted in Kotlin string length. For
        // example, "  abcd  " trims to 4 and is rejected, 5 passes, and 4001 is rejected while
        // 4000 passes. A rejection returns before any network call.
        val body = content.trim()
        if (body.length < 5) {
            submitOk = false
            submitMsg = L("请详细描述您遇到的问题（不少于 5 个字）")
            return
        }
        if (body.length > 4000) {
            submitOk = false
            submitMsg = L("描述过长，请精简至 4000 字以内")
            return
        }
        // Setting submitting before the launch disables the button at once, so repeated taps
        // cannot start a second request while one is running. Clearing submitMsg removes the
        // previous result text.
        submitting = true
        submitMsg = ""
        scope.launch {
            // A null id means failure, and msg then supplies the error text, with a generic
            // message when msg is blank; a non-null id is the new ticket number.
            val (id, msg) = ComplaintApi.submit(selectedType, body, contact.trim())
            submitting = false
            if (id == null) {
                submitOk = false
                submitMsg = msg.ifBlank { L("提交失败，请稍后重试") }
            } else {
                submitOk = true
                // The promised hours come from the notice as it was loaded on entry.
                submitMsg = LF(
                    "提交成功，工单号 #%s。我们会在 %s 小时内反馈处理结果。",
                    id, notice.replyDeadlineHours
                )
                // Only the description is cleared, so the chosen type and contact stay for a
                // further report; the second value of the refetch result is ignored.
                content = ""
                val (items, _) = ComplaintApi.fetchMine()
                tickets = items
            }
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition. The
    // type default depends on the notice, so the notice must be fetched first.
    LaunchedEffect(Unit) {
        notice = ComplaintApi.fetchNotice()
        // notice.types holds key/label pairs, and the key of the first pair becomes the default
        // selection; "other" is used when the list is empty.
        selectedType = notice.types.firstOrNull()?.first ?: "other"
        val (items, _) = ComplaintApi.fetchMine()
        tickets = items
        loading = false
    }

    // The whole page scrolls as one column, and both lists are built with forEach, so every chip
    // and ticket row is composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回"), tint = theme.cText)
            }
            PageHeader(L("投诉举报"))
        }
        Spacer(Modifier.height(8.dp))

        // 处理流程 + 反馈时限 + 受理渠道
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(
                    L("处理流程与反馈时限"),
                    color = theme.cText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    notice.processNotice,
                    color = theme.cTextSecondary, fontSize = 13.sp, lineHeight = 20.sp
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("承诺反馈时限："), color = theme.cTextMuted, fontSize = 12.sp)
                    StatusBadge(
                        LF("%s 小时", notice.replyDeadlineHours),
                        color = theme.cPrimary
                    )
                }
                Spacer(Modifier.height(10.dp))
                // ContactRow draws nothing for a blank value, so a missing email or phone leaves
                // no empty row.
                ContactRow(L("受理邮箱"), notice.contactEmail, theme.cPrimary) {
                    copy(notice.contactEmail, "complaint_email")
                }
                ContactRow(L("受理电话"), notice.contactPhone, theme.cPrimary) {
                    copy(notice.contactPhone, "complaint_phone")
                }
                // The basis line appears only when the notice supplies non-blank text.
                if (notice.legalBasis.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        LF("依据：%s", notice.legalBasis),
                        color = theme.cTextMuted, fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // 投诉表单（类型 + 联系方式 + 描述）
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                // A chip is selected when its key equals selectedType, and tapping one stores that
                // key, so exactly one chip is highlighted once a type has been set.
                notice.types.forEach { (key, label) ->
                    TypeChip(label, selectedType == key) { selectedType = key }
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth()
                )
                // Nothing is drawn until a validation or submit result sets a message.
                if (submitMsg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        submitMsg,
                        color = if (submitOk) theme.cSuccess else theme.cError, fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
                // enabled follows submitting, so the button turns back on when the coroutine
                // finishes, whether it failed or succeeded.
                Button(
                    onClick = { submit() },
                    enabled = !submitting,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(L("提交"))
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // 我的工单列表
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(
                    L("我的工单"),
                    color = theme.cText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(10.dp))
                // loading is tested first, so the empty-state text is not shown while the list is
                // still empty during the first fetch.
                when {
                    loading -> Text(
                        L("加载中…"),
                        color = theme.cTextMuted, fontSize = 13.sp
                    )
                    tickets.isEmpty() -> Text(
                        L("暂无提交记录。提交后可在此查看受理进度与处理结果。"),
                        color = theme.cTextMuted, fontSize = 13.sp, lineHeight = 19.sp
                    )
                    else -> tickets.forEach { item ->
                        TicketRow(item)
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ── 可复制的联系方式行 ────────────────────────────────────────
@Composable
private fun ContactRow(label: String, value: String, color: Color, onClick: () -> Unit) {
    val theme = currentTheme
    // The early return comes before the Row, so a blank value takes no space in the card.
    if (value.isBlank()) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp)
    ) {
        // The label and the value take only their own width, so the copy hint follows right after
        // the value rather than at the row end.
        Text("$label：", color = theme.cTextMuted, fontSize = 12.sp)
        Text(value, color = color, fontSize = 12.sp)
        Spacer(Modifier.width(6.dp))
        Text(L("复制"), color = theme.cTextMuted, fontSize = 11.sp)
    }
}

// ── 自绘单选项 ──
// 整行单一 clickable；圆点 18dp，行高至少 44dp。
@Composable
private fun TypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val theme = currentTheme
    // An 18dp box with 9dp corners is a full circle, and the inner 9dp dot with 5dp corners is
    // also drawn as a circle.
    val ring = Modifier
        .width(18.dp).height(18.dp)
        .clip(RoundedCornerShape(9.dp))
        .border(2.dp, if (selected) theme.cPrimary else theme.cTextMuted, RoundedCornerShape(9.dp))
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) theme.cPrimary.copy(alpha = 0.14f) else theme.cInputBg)
            .border(1.dp, if (selected) theme.cPrimary else theme.cBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp),
    ) {
        Box(modifier = ring, contentAlignment = Alignment.Center) {
            if (selected) {
                Box(
                    modifier = Modifier.width(9.dp).height(9.dp)
                        .clip(RoundedCornerShape(5.dp)).background(theme.cPrimary),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            label,
            color = if (selected) theme.cPrimary else theme.cText,
            fontSize = 14.sp,
        )
    }
}

// ── 我的工单行 ────────────────────────────────────────────────
@Composable
private fun TicketRow(item: ComplaintApi.Item) {
    val theme = currentTheme
    // Unknown or missing status strings fall back to the primary colour. The same colour is used
    // for the reply heading below.
    val statusColor = when (item.status) {
        "resolved" -> theme.cSuccess
        "rejected" -> theme.cError
        "processing" -> theme.cWarning
        else -> theme.cPrimary
    }
    // Each row remembers its own formatter, using the device locale. It shows month, day and time
    // but no year.
    val df = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(theme.cInputBg)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${item.id}", color = theme.cText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            StatusBadge(item.statusLabel, color = statusColor)
        }
        Spacer(Modifier.height(6.dp))
        // Content longer than 90 characters is cut to its first 90 plus an ellipsis, so a
        // 120-character text shows 90 characters and "…", while exactly 90 characters is shown
        // whole.
        Text(
            if (item.content.length > 90) item.content.take(90) + "…" else item.content,
            color = theme.cTextSecondary, fontSize = 12.sp, lineHeight = 18.sp
        )
        Spacer(Modifier.height(6.dp))
        // The timestamp is treated as seconds and multiplied by 1000L to get the milliseconds Date
        // expects; the Long literal keeps the product in Long.
        Text(
            LF("提交于 %s", df.format(Date(item.createdAt * 1000L))),
            color = theme.cTextMuted, fontSize = 11.sp
        )
        // The reply box appears only when a non-blank reply exists.
        if (item.reply.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(theme.cSurface)
                    .padding(10.dp)
            ) {
                Text(L("处理结果"), color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(item.reply, color = theme.cText, fontSize = 12.sp, lineHeight = 18.sp)
                // A handledAt of 0 or less is treated as not yet handled, so the finish time is
                // left out.
                if (item.handledAt > 0) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        LF("办结于 %s", df.format(Date(item.handledAt * 1000L))),
                        color = theme.cTextMuted, fontSize = 11.sp
                    )
                }
            }
        }
    }
}
