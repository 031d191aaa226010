/*
 * Shows the user's tokens, fetched through TokenApi, with a spinner while loading, an empty state
 * when there are none, and a dialog for creating a new token. The screen keeps its state in
 * remembered MutableState holders and passes those same holders to top-level helpers such as load,
 * toggleToken and deleteToken. A helper that writes to them updates what the screen reads and
 * causes recomposition. load runs once when the screen enters composition, and toggleToken calls
 * it again after a successful status change.
 */
package com.callerix.ulnvault.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.MutableState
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
import com.callerix.ulnvault.ui.components.EmptyState
import com.callerix.ulnvault.ui.components.PageHeader
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.AppTheme
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TokenScreen() {
    val t = currentTheme; val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // The loading flag starts true, so the spinner shows until the first fetch ends instead of
    // briefly showing the empty state.
    val loading = remember { mutableStateOf(true) }
    val tokens = remember { mutableStateOf(emptyList<Token>()) }
    val showCreate = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }

    // The constant Unit key means the fetch starts once per entry into composition, not on every
    // recomposition. It is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) { load(loading, tokens) }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            PageHeader(L("令牌"))
            // This only opens the dialog. Nothing is sent until the dialog's confirm button is
            // tapped.
            IconButton(onClick = { showCreate.value = true }) { Icon(Icons.Default.Add, contentDescription = L("创建令牌"), tint = t.cPrimary) }
        }
        Spacer(Modifier.height(4.dp)); Text(L("令牌用于 UlnBot 实例与 API 调用"), color = t.cTextMuted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))

        // The loading branch is checked first. During any reload, including one started by a
        // toggle, the spinner replaces the list even when tokens already holds entries.
        when {
            loading.value -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = t.cPrimary) }
            tokens.value.isEmpty() -> EmptyState(L("暂无令牌"), L("点击右上角 + 创建"))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are addressed by index into the current list. Each item gets the same
                // loading and tokens holders that toggleToken and deleteToken take as parameters.
                items(tokens.value.size) { index ->
                    with(TokenScreenItemContent(tokens.value, t, scope, ctx, loading, tokens)) { invoke(index) }
                }
            }
        }
    }

    // Both dismiss paths only hide the dialog. newName is not cleared here, so reopening the
    // dialog shows the text typed before.
    if (showCreate.value) {
        AlertDialog(
            onDismissRequest = { showCreate.value = false },
            confirmButton = {
                TextButton(enabled = !creating.value, onClick = {
                    scope.launch {
                        // Disables the confirm button while the request runs, so repeated taps
                        // cannot send duplicate creates. createToken resets it after both success
                        // and failure, and closes the dialog only when the create succeeded.
                        creating.value = true
                        createToken(newName, ctx, showCreate, loading, tokens, creating)
                    }
                }) { with(CreateButtonContent(t, creating)) { Content() } }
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

/**
 * Any Throwable from the fetch is swallowed, and tokens keeps its previous value. On a failed
 * first load that value is the empty list, so the empty state appears. loading returns to false on
 * both success and failure.
 */
internal suspend fun load(loading: MutableState<Boolean>, tokens: MutableState<List<Token>>) {
    loading.value = true; try { tokens.value = TokenApi.list() } catch (_: Throwable) {}; loading.value = false
}

// Puts the text on the clipboard under the given label.
internal fun copy(context: Context, s: String, label: String) {
    // The system service is looked up from the passed context on each call.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, s)); toast(context, L("已复制"))
}

/**
 * An unlimited token gets a single fixed label. Otherwise the remaining quota fills the first %s
 * and the used quota the second, each formatted by Constants.formatPoints.
 */
internal fun quotaText(tk: Token): String = if (tk.unlimited_quota) L("无限额度") else LF("剩余 %s 算力点 · 已用 %s 算力点", Constants.formatPoints(tk.remain_quota), Constants.formatPoints(tk.used_quota))

/**
 * Builds the action object and invokes it at once, forwarding the shared state so the action can
 * work on the same list.
 */
internal fun deleteToken(scope: CoroutineScope, tok: Token, context: Context, loading: MutableState<Boolean>, tokens: MutableState<List<Token>>) =
    DeleteTokenAction(scope, tok, context, loading, tokens)()

// Enables a disabled token or disables an enabled one, then reloads the list.
internal fun toggleToken(scope: CoroutineScope, tok: Token, context: Context, loading: MutableState<Boolean>, tokens: MutableState<List<Token>>) {
    scope.launch {
        // Only status 1 counts as enabled and requests 2. Every other value requests 1, for
        // example status 2 leads to setStatus(id, 1). A false result shows a toast and leaves the
        // list as it was. An exception from setStatus is not caught here.
        if (TokenApi.setStatus(tok.id, if (tok.status == 1) 2 else 1)) load(loading, tokens)
        else toast(context, L("操作失败"))
    }
}

// The toggle's label names what a tap does: disable an enabled token, enable a disabled one.
@Composable
internal fun toggleButtonLabel(t: AppTheme, enabled: Boolean) {
    // For example, enabled = true picks the warning colour and enabled = false the success colour.
    Text(L(if (enabled) "禁用" else "启用"), color = if (enabled) t.cWarning else t.cSuccess, fontSize = 13.sp)
}

/**
 * The RowScope receiver means this can only be called inside a Row's content lambda.
 */
@Composable
internal fun RowScope.deleteButtonLabel(t: AppTheme) = with(DeleteKeyButtonContent(t)) { Content() }
