/*
 * Renders live reasoning text as a rounded card in a lazy list, with a character-count header
 * above the newest part of the buffer. It reads thinkingBuf.value during composition, so each
 * change to that state recomposes the card, while the caller owns and fills the buffer.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * As a LazyItemScope extension, it can only be placed as an item of a lazy list; colors come from
 * currentTheme rather than a theme parameter.
 */
@Composable
internal fun LazyItemScope.ThinkingBufferItem(thinkingBuf: MutableState<String>) {
    // Show ongoing reasoning stream
    // 流式思考缓冲区 - 自适应高度，标记省略
    Column(
            modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(currentTheme.cInputBg)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        // The count uses the full buffer, so a 1000-character buffer shows 1000 even though at
        // most 600 characters appear below.
        Text(
                LF("💭 思考中…（%s 字）", thinkingBuf.value.length),
                color = currentTheme.cTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(4.dp))
        // Keeps only the last 600 characters behind a leading "…": a 1000-character buffer shows
        // "…" plus characters 401 to 1000. maxLines = 8 can then cut the end of that tail with a
        // trailing ellipsis.
        Text(
                if (thinkingBuf.value.length > 600) "…" + thinkingBuf.value.takeLast(600) else thinkingBuf.value,
                color = currentTheme.cTextMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8
        )
    }
}
