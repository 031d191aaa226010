/*
 * Renders one tappable card for the session at index in items, showing its title and creation
 * time. Tapping the card hands the session's id and title to onOpenSession. The delete button
 * instead launches a coroutine on scope that swaps sessions' value for a copy without that id. The
 * row reads from items but deletes from sessions, so both should refer to the same data.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.ZClawSession
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SessionRow(
    items: List<ZClawSession>,
    index: Int,
    theme: AppTheme,
    onOpenSession: (String, String) -> Unit,
    scope: CoroutineScope,
    sessions: MutableState<List<ZClawSession>>,
    context: Context,
) {
    // index must lie within items, or this throws.
    val s = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(theme.cSurface)
            .clickable { onOpenSession(s.id, s.title) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text take the leftover width, pushing both icons to the right edge.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            // A blank or whitespace-only title falls back to the string passed to L.
            Text(text = s.title.ifBlank { L("未命名会话") }, fontSize = 14.sp, color = theme.cText, fontWeight = FontWeight.Medium)
            // java.util.Date treats created_at as epoch milliseconds, and the formatter follows
            // the device's default locale.
            Text(
                text = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(s.created_at)),
                fontSize = 11.sp,
                color = theme.cTextMuted
            )
        }
        IconButton(onClick = {
            scope.launch {
                // Every entry with that id is dropped, and assigning a new list lets readers of
                // this state recompose.
                sessions.value = sessions.value.filterNot { it.id == s.id }
            }
        }) {
            Icon(Icons.Default.Delete, contentDescription = null, tint = theme.cTextMuted)
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = theme.cTextMuted)
    }
}
