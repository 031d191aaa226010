/*
 * Shows the chat sessions of two backends as one list and opens a tapped row through the callbacks
 * it is given. The screen keeps two state holders, a loading flag and the session list. On first
 * composition loadChatList fills both, and the clear button's coroutine writes the same holders
 * when it reloads. The body reads them to pick a spinner, an empty state or the list. Each row's
 * click goes through SessionClickHandler with both callbacks, so the screen makes no navigation
 * choice of its own.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.data.api.ChatApi
import com.callerix.ulnvault.data.api.OapApi
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.ui.components.EmptyState
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme

import kotlinx.coroutines.launch

@Composable
fun ChatListScreen(
    onOpenChat: (String, Long) -> Unit,
    onOpenZClawChat: (String, String) -> Unit
) {
    val theme = currentTheme
    val scope = rememberCoroutineScope()
    // The holders are kept as MutableState objects, not only as delegates, so suspend functions
    // outside this composable can write them. Their writes recompose this screen because the
    // delegates below read the same objects.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val sessionsState = remember { mutableStateOf(listOf<SessionItem>()) }
    val sessions by sessionsState

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition. Leaving the screen and returning loads again.
    LaunchedEffect(Unit) { loadChatList(loadingState, sessionsState) }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            PageHeader(L("对话"))
            // Deletes every session of both backends, then reloads the list.
            IconButton(onClick = { scope.launch { clearChatSessionsAndReload(loadingState, sessionsState) } }) {
                Icon(Icons.Default.DeleteSweep, contentDescription = L("全部清理"), tint = theme.cTextSecondary)
            }
        }
        Spacer(Modifier.height(12.dp))

        // Loading is checked before emptiness, so an empty list during a load shows the spinner
        // rather than the empty message. The flag starts as true, so the first frame is a spinner
        // too.
        when {
            loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = theme.cPrimary)
            }
            sessions.isEmpty() -> EmptyState(L("暂无对话"), L("前往 UlnBot 创建实例后开始聊天"))
            else -> {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(sessions) { session ->
                        Surface(
                            onClick = SessionClickHandler(session, onOpenZClawChat, onOpenChat),
                            modifier = Modifier.fillMaxWidth(),
                            color = theme.cSurface,
                            border = BorderStroke(1.dp, theme.cBorder),
                            shape = MaterialTheme.shapes.medium
                        ) {
                            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Rows from the second backend carry isLocal = true and get a
                                // different icon, so the two sources can be told apart.
                                Icon(if (session.isLocal) Icons.Default.AutoAwesome else Icons.Default.Chat, contentDescription = null, tint = theme.cPrimary, modifier = Modifier.size(28.dp))
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    // One line with an ellipsis keeps every row the same height,
                                    // however long a title or model name is.
                                    Text(session.title, fontSize = 15.sp, color = theme.cText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Spacer(Modifier.height(2.dp))
                                    Text(session.subtitle, fontSize = 12.sp, color = theme.cTextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gathers the sessions of both backends into [items]. Each backend is wrapped on its own, so a
 * failure in one still shows the other's sessions; a failure partway through keeps the rows added
 * before it. The list is built locally and assigned once, so the UI never shows a half-filled list.
 */
suspend fun loadChatList(loading: MutableState<Boolean>, items: MutableState<List<SessionItem>>) {
    // The flag is set again here because the clear button also calls this load, and the spinner
    // must show during that reload.
    loading.value = true
    val list = mutableListOf<SessionItem>()
    runCatching {
        OapApi.getInstances().forEach { inst ->
            ChatApi.getSessions(inst.tenant_id).forEach { session ->
                list.add(SessionItem(session.title.ifEmpty { L("新对话") }, session.model_name, false, inst.tenant_id, session.id))
            }
        }
    }
    // Local rows carry isLocal = true with their instance and session ids, which the click handler
    // opens them by.
    runCatching {
        ZClawApi.getInstances().forEach { inst ->
            ZClawApi.getSessions(inst.id).forEach { session ->
                list.add(SessionItem(session.title.ifEmpty { L("新对话") }, "UlnClaw · ${session.model_name}", true,
                    localInstanceId = inst.id, localSessionId = session.id))
            }
        }
    }
    // Rows keep their fetch order, with the first backend's rows before the local ones, and
    // nothing sorts them. If both fetches fail, the list is empty and the screen shows its empty
    // state.
    items.value = list
    // The flag is cleared only after the list is assigned, so the spinner gives way straight to
    // the finished list.
    loading.value = false
}
