package com.callerix.ulnvault.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.components.AppBadge
import com.callerix.ulnvault.ui.components.CardBox
import com.callerix.ulnvault.ui.components.EmptyState
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

@Composable
fun TokenScreen() {
    val t = currentTheme; val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val tokens = remember { mutableStateOf(emptyList<Token>()) }
    val showCreate = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }

    // Any failure keeps the previous list and still clears loading. A failed first load therefore
    // shows the empty state.
    suspend fun load() { loading.value = true; try { tokens.value = TokenApi.list() } catch (_: Throwable) {}; loading.value = false }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { load() }
    fun toast(s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
    // Puts the full token key on the clipboard under the given label.
    fun copy(s: String, label: String) { val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText(label, s)); toast(L("已复制")) }
    // With unlimited quota the remaining and used counts are not shown at all.
    fun quotaText(tk: Token): String = if (tk.unlimited_quota) L("无限额度") else LF("剩余 %s 算力点 · 已用 %s 算力点", Constants.formatPoints(tk.remain_quota), Constants.formatPoints(tk.used_quota))

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            PageHeader(L("令牌"))
            IconButton(onClick = { showCreate.value = true }) { Icon(Icons.Default.Add, contentDescription = L("创建令牌"), tint = t.cPrimary) }
        }
        Spacer(Modifier.height(4.dp)); Text(L("令牌用于 UlnBot 实例与 API 调用"), color = t.cTextMuted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))

        // Loading is checked first, so every reload replaces the list with the spinner. The empty
        // state appears only once loading has finished.
        when {
            loading.value -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = t.cPrimary) }
            tokens.value.isEmpty() -> EmptyState(L("暂无令牌"), L("点击右上角 + 创建"))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(tokens.value) { tk ->
                    CardBox {
                        // Only status 1 counts as valid. Every other value is labelled invalid.
                        AppBadge(if (tk.status == 1) L("有效") else L("无效"))
                        Spacer(Modifier.height(6.dp)); Text(tk.name, color = t.cText, fontSize = 15.sp)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Weight gives the quota text the leftover width, so the copy button
                            // keeps its size.
                            Text(quotaText(tk), color = t.cTextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = { copy(tk.key, L("令牌")) }) { Text(L("复制"), color = t.cPrimary) }
                        }
                    }
                }
            }
        }
    }

    // Dismissing the dialog keeps the typed name for the next time it opens.
    if (showCreate.value) {
        AlertDialog(
            onDismissRequest = { showCreate.value = false },
            confirmButton = {
                TextButton(enabled = !creating.value, onClick = {
                    scope.launch {
                        // Disables the confirm button while the request runs, so repeated taps
                        // cannot send duplicate creates. It is reset after both success and
                        // failure.
                        creating.value = true
                        // The dialog closes and the name clears only after create succeeds. On
                        // failure both stay so the user can retry, and the exception message is
                        // shown, or a generic text if it has none. The reload's own errors are
                        // absorbed inside load().
                        try { TokenApi.create(newName.value.trim()); showCreate.value = false; newName.value = ""; load() } catch (e: Throwable) { toast(e.message ?: L("创建失败")) }
                        creating.value = false
                    }
                }) { Text(if (creating.value) L("创建中...") else L("创建"), color = t.cPrimary) }
            },
            dismissButton = { TextButton(onClick = { showCreate.value = false }) { Text(L("取消"), color = t.cTextMuted) } },
            title = { Text(L("创建令牌"), color = t.cText) },
            text = {
                OutlinedTextField(
                    value = newName.value, onValueChange = { newName.value = it },
                    placeholder = { Text(L("令牌名称"), color = t.cTextMuted) }, singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = t.cText, unfocusedTextColor = t.cText,
                        focusedContainerColor = t.cInputBg, unfocusedContainerColor = t.cInputBg,
                        cursorColor = t.cPrimary, focusedBorderColor = t.cPrimary, unfocusedBorderColor = t.cBorder,
                    ),
                )
            },
            containerColor = t.cSurface,
        )
    }
}
