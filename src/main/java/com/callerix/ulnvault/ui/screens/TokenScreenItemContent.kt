/*
 * Draws one token's card inside a lazy list: a name row with a status badge, a quota line, and a
 * row of three action buttons. The class receives the token list, theme, coroutine scope, context
 * and the shared loading and tokens states when it is built. The caller then invokes it from a
 * LazyItemScope with an index. The toggle and delete handlers are given both shared states. The
 * copy action gets only the scope, token and context.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.components.StatusBadge
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope

/**
 * 列表项 UI 组件
 *
 * 每个 Token 的卡片内容，由 LazyColumn 的 items 调用。
 */
internal class TokenScreenItemContent(
    private val items: List<Token>,
    private val t: AppTheme,
    private val scope: CoroutineScope,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val tokens: MutableState<List<Token>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must fall within items, or this lookup throws.
        val token = items[index]

        // The clip comes before the background so the fill takes the rounded corners. The padding
        // comes after it so the spacing sits inside the colored area.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(t.cSurface)
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the name take the free width, which pushes the badge to the
                // right edge.
                Text(token.name, color = t.cText, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // Only status 1 counts as enabled. Any other value shows the disabled label in the
                // error color.
                StatusBadge(L(if (token.status == 1) "启用" else "禁用"), if (token.status == 1) t.cSuccess else t.cError)
            }
            Spacer(Modifier.height(6.dp))
            Text(quotaText(token), color = t.cTextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label gets the same status == 1 test as the badge, so the two stay in step.
                TextButton(onClick = { toggleToken(scope, token, context, loading, tokens) }, modifier = Modifier.height(48.dp)) { toggleButtonLabel(t, token.status == 1) }
                Spacer(Modifier.width(8.dp))
                // The CopyKeyAction object is passed directly as onClick, so it must be callable
                // as () -> Unit.
                TextButton(onClick = CopyKeyAction(scope, token, context), modifier = Modifier.height(48.dp)) { with(CopyKeyButtonContent(t)) { Content() } }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { deleteToken(scope, token, context, loading, tokens) }, modifier = Modifier.height(48.dp)) { deleteButtonLabel(t) }
            }
        }
    }
}
