/*
 * Shows the on-device UlnClaw instance and its sessions, and lets the user create, open and delete
 * them. On first composition a LaunchedEffect initializes the native engine with the stored auth
 * token and a workspace folder under the app's files directory, records the local instance, and
 * loads its sessions. Three remembered values, loading, sessions and nativeReady, drive the UI: a
 * spinner while loading, then an empty-state card or a lazy list, plus engine labels that depend
 * on whether native init succeeded. After a successful create or delete, the full list is re-read
 * from ZClawApi rather than edited in place, so it matches what storage returns. Opening a session
 * is handed to the caller through onOpenSession.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.ZClawSession
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.data.api.ZClawNativeApi
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.components.StatusBadge
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

/**
 * Single instance key passed to every native and ZClawApi call on this screen; changing it points
 * the screen at a different instance's stored sessions.
 */
private const val LOCAL_INSTANCE_ID = "local-zclaw"

@Composable
fun OmniClawScreen(
    onOpenSession: (instanceId: String, sessionId: String) -> Unit,
) {
    val theme = currentTheme
    val context = LocalContext.current
    // Coroutines launched from the create and delete buttons belong to this composition and are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner instead of briefly showing the empty-state
    // card before the effect has loaded anything.
    var loading by remember { mutableStateOf(true) }
    var sessions by remember { mutableStateOf<List<ZClawSession>>(emptyList()) }
    // Only selects label text. The status badge keeps the success colour whether or not the native
    // engine started.
    var nativeReady by remember { mutableStateOf(false) }

    // 初始化原生引擎，再拉本机 UlnClaw 会话列表
    LaunchedEffect(Unit) {
        loading = true
        // Reads the current token once. A later login or logout does not re-run this effect,
        // because its key is Unit.
        val token = AuthStore.token.value
        // Resolves to a folder named zclaw inside the app's private files directory. It is passed
        // as the engine's workspace.
        val dbDir = context.filesDir.resolve("zclaw").absolutePath
        val ok = ZClawNativeApi.init(
            instanceId = LOCAL_INSTANCE_ID,
            apiKey = token,
            model = "",
            workspaceDir = dbDir,
        )
        // The init result is kept so the card can show either the native engine version or the
        // Kotlin fallback label.
        nativeReady = ok
        // Records the local instance, so the chat list and the backup see its sessions. If the
        // stored instances can't be read, nothing is written and the screen still loads.
        runCatching { ZClawApi.restoreInstance(LOCAL_INSTANCE_ID, 0, L("本机 UlnClaw"), System.currentTimeMillis()) }
        // A failed read becomes an empty list. The user then sees the empty-state card rather than
        // an error.
        sessions = runCatching { ZClawApi.getSessions(LOCAL_INSTANCE_ID) }.getOrElse { emptyList() }
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                PageHeader("UlnBot")
                Spacer(Modifier.height(2.dp))
                Text(
                    text = LF("本机 UlnClaw · 1 个实例 · %s 个会话", sessions.size),
                    color = theme.cTextMuted,
                    fontSize = 12.sp,
                )
            }
            IconButton(
                onClick = {
                    scope.launch {
                        // Create, reload and navigate run in order inside one runCatching. If any
                        // step throws, the steps after it are skipped and the same failure toast
                        // is shown.
                        runCatching {
                            val sess = ZClawApi.createSession(
                                instanceId = LOCAL_INSTANCE_ID,
                                title = LF("会话 %s", sessions.size + 1),
                                modelName = L("本机 UlnClaw"),
                            )
                            // Reloads before navigating, so the list already includes the new
                            // session when the user comes back.
                            sessions = ZClawApi.getSessions(LOCAL_INSTANCE_ID)
                            onOpenSession(LOCAL_INSTANCE_ID, sess.id)
                        }.onFailure {
                            toast(context, L("新建会话失败"))
                        }
                    }
                },
            ) {
                Icon(Icons.Default.Add, contentDescription = L("新建会话"), tint = theme.cPrimary)
            }
        }
        Spacer(Modifier.height(12.dp))

        // 本机 UlnClaw 主卡
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(theme.cSurface)
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = L("UlnClaw（本机）"),
                        color = theme.cText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // ZClawNativeApi.version is only read when init reported success.
                    Text(
                        text = if (nativeReady) LF("Rust 原生引擎 · %s", ZClawNativeApi.version)
                               else L("纯 Kotlin 兼容引擎"),
                        color = theme.cTextMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                StatusBadge(
                    label = if (nativeReady) L("运行中") else L("运行中（兼容模式）"),
                    color = theme.cSuccess,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = L("会话"),
            color = theme.cTextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))

        // Branch order matters: while loading, neither the empty card nor the list is shown, even
        // though sessions still holds its previous value.
        if (loading) {
            // fillMaxSize takes the remaining space in the column, so the spinner is centred below
            // the section title.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = theme.cPrimary)
            }
        } else if (sessions.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(theme.cSurface)
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = L("还没有会话，点击右上角 + 新建"),
                    color = theme.cTextMuted,
                    fontSize = 13.sp,
                )
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each row opens its own session through the shared instance key. The delete
                // button inside the row handles its own click.
                items(sessions) { s ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(theme.cBackground)
                            .clickable { onOpenSession(LOCAL_INSTANCE_ID, s.id) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = s.title,
                                color = theme.cText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                            )
                            // A session with no messages gives null from lastOrNull, which orEmpty
                            // turns into an empty string. The preview line is then left out
                            // entirely.
                            val preview = s.messages.lastOrNull()?.content.orEmpty()
                            if (preview.isNotEmpty()) {
                                Text(
                                    text = preview.take(48),
                                    color = theme.cTextMuted,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                        Text(
                            text = LF("%s 条", s.messages.size),
                            color = theme.cTextMuted,
                            fontSize = 11.sp,
                        )
                        Spacer(Modifier.width(8.dp))
                        IconButton(
                            onClick = {
                                scope.launch {
                                    runCatching {
                                        // If deleteSession throws, the reload is skipped and the
                                        // list keeps showing the old entries along with a toast.
                                        // On success the list is replaced by a fresh read.
                                        ZClawApi.deleteSession(LOCAL_INSTANCE_ID, s.id)
                                        sessions = ZClawApi.getSessions(LOCAL_INSTANCE_ID)
                                    }.onFailure {
                                        toast(context, L("删除失败"))
                                    }
                                }
                            },
                            modifier = Modifier.size(28.dp),
                        ) {
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = L("删除会话"),
                                tint = theme.cTextMuted,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
