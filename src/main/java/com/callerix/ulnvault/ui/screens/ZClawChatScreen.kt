/*
 * Compose chat screen for one UlnClaw session that loads the session's saved messages, restores
 * the API key and model chosen for it, and lets the user send text with an optional picked image.
 * All screen state lives in remembered MutableState holders created in ZClawChatScreen and passed
 * by reference to top-level helpers, which write to them from coroutines in the screen's scope so
 * the UI recomposes. Input, image and send stay disabled until both a key value and a model are
 * set. The configuration panel, the key and manual-key dialogs and automatic key creation all lead
 * to configureToken, autoCreateKeyAndPick or loadModels, which fill the model list. Choices are
 * stored in the "zclaw_config" SharedPreferences under keys scoped by session id, and
 * loadConfiguration migrates older unscoped entries to them.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.data.api.ZClawNativeApi
import com.callerix.ulnvault.ui.chat.PendingChatImage
import com.callerix.ulnvault.ui.components.LoadingView
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val AUTO_TOKEN_NAME = "ulnclaw-auto"

/**
 * Chat screen for one session of one instance; onBack is invoked only by the back arrow in the
 * header.
 */
@Composable
fun ZClawChatScreen(
    instanceId: String,
    sessionId: String,
    onBack: () -> Unit
) {
    val theme = currentTheme
    val context = LocalContext.current
    // Coroutines the helpers launch in this scope are cancelled when the screen leaves the
    // composition, so late network results are not written to discarded state.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Each holder below is created with remember, not rememberSaveable, so it survives
    // recomposition but starts fresh after a configuration change such as rotation.
    val input = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // True while a message is in flight; it disables the key button, model button, image button
    // and send button, and marks the last bubble as streaming.
    val sending = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val streaming = remember { mutableStateOf(false) }
    // Partial reply text, shown as an extra plain item under the list only while sending and
    // streaming are both true.
    val streamingText = remember { mutableStateOf("") }
    val engineName = remember { mutableStateOf("") }
    val tokens = remember { mutableStateOf<List<Token>>(emptyList()) }
    // Id of the chosen listed key; selectedTokenName is looked up from it, so a value missing from
    // tokens shows the default label.
    val selectedTokenId = remember { mutableStateOf<Long?>(null) }
    // The key value itself; together with selectedModel it decides whether the screen counts as
    // configured.
    val selectedTokenKey = remember { mutableStateOf<String?>(null) }
    // Models the selected key can use; an empty list with a key set shows the red warning in the
    // panel.
    val models = remember { mutableStateOf<List<String>>(emptyList()) }
    val selectedModel = remember { mutableStateOf<String?>(null) }
    val loadingModels = remember { mutableStateOf(false) }
    val showManualKey = remember { mutableStateOf(false) }
    val showTokenPicker = remember { mutableStateOf(false) }
    val showModelPicker = remember { mutableStateOf(false) }
    // null means "follow the configuration state": open while not configured
    val panelExpanded = remember { mutableStateOf<Boolean?>(null) }
    // Image waiting to go out with the next message; the close button on its preview clears it.
    val pendingImage = remember { mutableStateOf<PendingChatImage?>(null) }
    // True while a picked image is being read; it keeps the image button disabled so two reads do
    // not overlap.
    val imageProcessing = remember { mutableStateOf(false) }

    // GetContent hands back a null Uri when the user cancels, and onImagePicked ignores that case.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            onImagePicked(
                scope = scope,
                context = context,
                pendingImage = pendingImage,
                imageProcessing = imageProcessing,
                uri = uri
            )
        }
    )

    // Plain map, not snapshot state, so writing to it does not trigger recomposition by itself.
    // Its keys are indices into messages, which stay valid only while messages are appended and
    // never removed or reordered.
    val messageImages = remember { mutableMapOf<Int, ImageBitmap>() }
    // Each entry is role to content; as a SnapshotStateList, every add or replace recomposes the
    // list.
    val messages = remember { mutableStateListOf<Pair<String, String>>() }

    // For sessionId "abc" these give "session_abc_token_id" and "session_abc_model", so each
    // session keeps its own key and model.
    val sessionTokenIdKey = "session_${sessionId}_token_id"
    val sessionModelKey = "session_${sessionId}_model"

    // Keyed on Unit, so it runs once per entry into the composition; a changed instanceId or
    // sessionId on the same screen does not reload.
    LaunchedEffect(Unit) {
        loadChatSession(
            instanceId = instanceId,
            messages = messages,
            sessionId = sessionId,
            engineName = engineName,
            context = context,
            sessionTokenIdKey = sessionTokenIdKey,
            sessionModelKey = sessionModelKey,
            tokens = tokens,
            loadingModels = loadingModels,
            selectedTokenId = selectedTokenId,
            selectedTokenKey = selectedTokenKey,
            models = models,
            selectedModel = selectedModel,
            loading = loading
        )
    }

    // Keyed on both the count and the length of the last message's text, so it scrolls when a
    // message is appended and again each time the last reply grows while streaming.
    LaunchedEffect(messages.size, messages.lastOrNull()?.second?.length) {
        if (messages.isNotEmpty()) {
            // The guard avoids asking for index -1 on an empty list; with 3 messages this scrolls
            // to index 2.
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Stacks, top to bottom, the header, the configuration panel, the message list, the input bar
    // and the disclaimer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.cBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = L("返回"),
                    tint = theme.cText
                )
            }
            // Weight 1 gives the title column all the width the back button leaves.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "UlnClaw",
                    color = theme.cText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Stays hidden until loadChatSession has set the engine name.
                    if (engineName.value.isNotEmpty()) {
                        Text(
                            text = LF("引擎: %s", engineName.value),
                            color = theme.cTextMuted,
                            fontSize = 10.sp
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // status is only handed to SendAction here; empty text hides this label.
                    if (status.value.isNotEmpty()) {
                        Text(
                            text = status.value,
                            color = theme.cAccent,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        // The panel appears only once loading ends, when the restored key and model are known.
        if (!loading.value) {
            // Both the key value and the model must be non-blank; a whitespace-only value counts
            // as unset.
            val configured = !selectedTokenKey.value.isNullOrBlank() && !selectedModel.value.isNullOrBlank()
            // A null panelExpanded follows configuration: unconfigured gives true, configured
            // gives false. After the first tap the stored Boolean wins regardless of
            // configuration.
            val expanded = panelExpanded.value ?: !configured
            // Null when no listed token has the selected id, including when that id is null.
            val selectedTokenName = tokens.value.firstOrNull { it.id == selectedTokenId.value }?.name

            // The click stores the inverse of the computed expanded value, so the first tap on an
            // auto-expanded panel writes false and pins it closed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(theme.cSurface)
                    .clickable { panelExpanded.value = !expanded }
                    .padding(horizontal = 16.dp, vertical = if (expanded) 16.dp else 12.dp)
            ) {
                if (expanded) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = L("配置本机 UlnClaw"),
                            modifier = Modifier.weight(1f),
                            color = theme.cText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowUp,
                            contentDescription = L("收起配置面板"),
                            modifier = Modifier.size(20.dp),
                            tint = theme.cTextMuted
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = L("先选择 API Key，再从该 Key 实际可用的模型列表中选择模型。完成后才能对话。"),
                        color = theme.cTextMuted,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))

                    // Disabled while models load, so a second key choice cannot start while the
                    // first is still writing the selection state.
                    OutlinedButton(
                        onClick = {
                            onSelectKeyClick(
                                scope, tokens, context, loadingModels, sessionTokenIdKey, sessionModelKey,
                                selectedTokenId, selectedTokenKey, models, selectedModel, showModelPicker, showTokenPicker
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value && !loadingModels.value
                    ) {
                        // Order matters: loading wins over an empty token list, which wins over
                        // the selected name or the default prompt.
                        Text(
                            when {
                                loadingModels.value -> L("加载中…")
                                tokens.value.isEmpty() -> L("暂无 API Key")
                                else -> selectedTokenName ?: L("选择 API Key")
                            }
                        )
                    }
                    Spacer(Modifier.height(8.dp))

                    // Needs a key value and a non-empty model list, and no load in progress;
                    // opening the dialog is all this button does.
                    OutlinedButton(
                        onClick = { showModelPicker.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value && !selectedTokenKey.value.isNullOrBlank() &&
                            models.value.isNotEmpty() && !loadingModels.value
                    ) {
                        Text(if (loadingModels.value) L("加载中…") else selectedModel.value ?: L("选择模型"))
                    }

                    // Shown when a key is set, loading has finished and the key's model list came
                    // back empty.
                    if (!selectedTokenKey.value.isNullOrBlank() && models.value.isEmpty() && !loadingModels.value) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = L("该 Key 未返回可用模型，请检查 Key 权限或重新选择。"),
                            color = Color(0xFFD64545),
                            fontSize = 12.sp
                        )
                    }

                    // With no listed keys, the user can create one automatically or enter one by
                    // hand.
                    if (tokens.value.isEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Button(
                                onClick = {
                                    autoCreateKey(
                                        scope, context, loadingModels, tokens, sessionTokenIdKey, sessionModelKey,
                                        selectedTokenId, selectedTokenKey, models, selectedModel, showModelPicker
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !loadingModels.value
                            ) {
                                Text(if (loadingModels.value) L("创建中…") else L("自动创建 Key"))
                            }
                            OutlinedButton(
                                onClick = { showManualKey.value = true },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(L("手动填写"))
                            }
                        }
                    }

                    // The collapse row writes false explicitly; without it a configured,
                    // auto-expanded panel can only be closed by tapping the panel itself.
                    if (configured) {
                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { panelExpanded.value = false },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(L("收起面板"), color = theme.cTextMuted, fontSize = 12.sp)
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowUp,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = theme.cTextMuted
                            )
                        }
                    }
                } else {
                    // Collapsed summary; when configured it reads "Name · model", with "Key"
                    // standing in when the key has no listed name.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF34C759)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = if (configured) {
                                "${selectedTokenName ?: "Key"} · ${selectedModel.value ?: ""}"
                            } else {
                                L("配置本机 UlnClaw")
                            },
                            modifier = Modifier.weight(1f),
                            color = theme.cText,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(L("展开"), color = theme.cTextMuted, fontSize = 11.sp)
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = L("展开配置面板"),
                            modifier = Modifier.size(18.dp),
                            tint = theme.cTextMuted
                        )
                    }
                }
            }
        }

        // While loading, LoadingView replaces the list, input bar and disclaimer.
        if (loading.value) {
            LoadingView()
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // thinking and streaming are passed as true only to the last bubble, and only
                // while a send is in progress.
                itemsIndexed(messages) { index, message ->
                    ZClawBubble(
                        role = message.first,
                        text = message.second,
                        image = messageImages[index],
                        thinking = sending.value && streaming.value && index == messages.lastIndex,
                        shareId = message.second,
                        streaming = sending.value && index == messages.lastIndex
                    )
                }

                // Partial text is drawn as its own item after all bubbles, not inside the last
                // bubble.
                if (sending.value && streamingText.value.isNotEmpty() && streaming.value) {
                    item {
                        Text(streamingText.value, fontSize = 14.sp)
                    }
                }
                // Trailing spacer keeps the last bubble clear of the input bar when scrolled to
                // the end.
                item { Spacer(Modifier.height(8.dp)) }
            }

            // imePadding lifts the preview and input row above the on-screen keyboard.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(theme.cSurface)
                    .imePadding()
            ) {
                // Reading the state into a local lets the null check smart-cast it for the
                // preview.
                val image = pendingImage.value
                if (image != null) {
                    Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Image(
                            bitmap = image.bitmap.asImageBitmap(),
                            contentDescription = L("待发送图片"),
                            modifier = Modifier
                                .size(88.dp)
                                .clip(RoundedCornerShape(12.dp))
                        )
                        IconButton(
                            onClick = { pendingImage.value = null },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(40.dp)
                        ) { Icon(Icons.Filled.Close, contentDescription = L("移除")) }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Picking an image needs a key value and a model, and no send or image read in
                    // progress.
                    IconButton(
                        onClick = { imagePicker.launch("image/*") },
                        enabled = !sending.value && !imageProcessing.value &&
                            !selectedTokenKey.value.isNullOrBlank() && !selectedModel.value.isNullOrBlank()
                    ) {
                        Icon(Icons.Filled.PhotoLibrary, contentDescription = L("图片"), tint = theme.cTextMuted)
                    }

                    Box(modifier = Modifier.weight(1f)) {
                        // Disabled until a key value and a model are set; the placeholder then
                        // explains what is missing.
                        TextField(
                            value = input.value,
                            onValueChange = { input.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            enabled = !selectedTokenKey.value.isNullOrBlank() && !selectedModel.value.isNullOrBlank(),
                            placeholder = {
                                Text(
                                    text = when {
                                        // An empty key list is checked before the model, so a user
                                        // without keys is told to create one rather than to pick a
                                        // model.
                                        tokens.value.isEmpty() -> L("点击创建 API Key")
                                        selectedModel.value.isNullOrBlank() -> L("请先选择模型")
                                        else -> L("输入消息...")
                                    },
                                    color = theme.cTextMuted
                                )
                            },
                            maxLines = 3,
                            shape = RoundedCornerShape(14.dp),
                            colors = TextFieldDefaults.colors(
                                focusedTextColor = theme.cText,
                                unfocusedTextColor = theme.cText,
                                focusedContainerColor = theme.cInputBg,
                                unfocusedContainerColor = theme.cInputBg,
                                disabledContainerColor = theme.cInputBg,
                                cursorColor = theme.cPrimary,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                disabledPlaceholderColor = theme.cTextMuted
                            )
                        )

                        // Without any key, listed or entered by hand, tapping the disabled input
                        // starts creating one.
                        if (tokens.value.isEmpty() && selectedTokenKey.value.isNullOrBlank() &&
                            !loading.value && !sending.value && !loadingModels.value) {
                            // matchParentSize lays the clickable layer over the whole TextField,
                            // which does not react to taps while disabled; the clip matches the
                            // field's rounded shape.
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .clip(RoundedCornerShape(14.dp))
                                    .clickable {
                                        autoCreateKey(
                                            scope, context, loadingModels, tokens, sessionTokenIdKey, sessionModelKey,
                                            selectedTokenId, selectedTokenKey, models, selectedModel, showModelPicker
                                        )
                                    }
                            )
                        }
                    }

                    Spacer(Modifier.width(8.dp))

                    // A new SendAction is built from the current state holders on every click and
                    // invoked at once; the button is disabled while sending or unconfigured, so
                    // clicks cannot overlap.
                    IconButton(
                        onClick = {
                            SendAction(
                                messages, scope, input, pendingImage, sending, status, streaming, streamingText,
                                messageImages, context, instanceId, sessionId, selectedTokenKey, selectedModel
                            )()
                        },
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sending.value) theme.cBorder else theme.cAccent)
                            .padding(10.dp),
                        enabled = !sending.value && !selectedTokenKey.value.isNullOrBlank() &&
                            !selectedModel.value.isNullOrBlank()
                    ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = L("发送"), tint = theme.cText) }
                }
            }

            // Fixed notice shown under the input bar whenever the chat is visible.
            Text(
                text = L("本内容由 AI 生成，请注意甄别"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                color = theme.cTextMuted,
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    // Choosing a key closes this dialog first and then configures the key in a coroutine, opening
    // the model picker only if configureToken returns true, which means it found the key and at
    // least one model.
    if (showTokenPicker.value) {
        AlertDialog(
            onDismissRequest = { showTokenPicker.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showTokenPicker.value = false }) { Text(L("关闭")) }
            },
            title = { Text(L("选择 API Key"), color = theme.cText) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    tokens.value.forEach { token ->
                        OutlinedButton(
                            onClick = {
                                showTokenPicker.value = false
                                scope.launch {
                                    if (configureToken(context, sessionTokenIdKey, sessionModelKey, loadingModels,
                                            selectedTokenId, selectedTokenKey, models, selectedModel, token)) showModelPicker.value = true
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(token.name, color = theme.cText) }
                    }
                }
            },
            containerColor = theme.cSurface
        )
    }

    if (showModelPicker.value) {
        // Picker entries are rebuilt only when the model list changes, not on every recomposition
        // while the dialog is open.
        val pickerItems = remember(models.value) { buildModelPickerItems(models.value) }
        AlertDialog(
            onDismissRequest = { showModelPicker.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showModelPicker.value = false }) { Text(L("关闭")) }
            },
            title = { Text(L("选择模型"), color = theme.cText) },
            text = {
                ModelPickerList(
                    pickerItems = pickerItems,
                    t = theme,
                    context = context,
                    sessionModelKey = sessionModelKey,
                    selectedModel = selectedModel,
                    showModelPicker = showModelPicker
                )
            },
            containerColor = theme.cSurface
        )
    }

    if (showManualKey.value) {
        // Remembered inside the if block, so the text field starts empty each time the dialog
        // opens.
        val manualKey = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualKey.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showManualKey.value = false
                        scope.launch {
                            // Surrounding whitespace is trimmed before the key is used to load
                            // models.
                            loadModels(manualKey.value.trim(), context, loadingModels, selectedTokenKey,
                                selectedTokenId, models, selectedModel, showModelPicker)
                        }
                    }
                ) { Text(L("确定"), color = theme.cAccent) }
            },
            dismissButton = {
                TextButton(onClick = { showManualKey.value = false }) { Text(L("取消"), color = theme.cTextMuted) }
            },
            title = { Text(L("手动填写 API Key"), color = theme.cText) },
            text = {
                TextField(
                    value = manualKey.value,
                    onValueChange = { manualKey.value = it },
                    singleLine = true,
                    label = { Text("API Key", color = theme.cTextMuted) }
                )
            },
            containerColor = theme.cSurface
        )
    }
}

/** Loads the session's saved history, names the engine, then restores the session's key and model. */
private suspend fun loadChatSession(
    instanceId: String,
    messages: SnapshotStateList<Pair<String, String>>,
    sessionId: String,
    engineName: MutableState<String>,
    context: Context,
    sessionTokenIdKey: String,
    sessionModelKey: String,
    tokens: MutableState<List<Token>>,
    loadingModels: MutableState<Boolean>,
    selectedTokenId: MutableState<Long?>,
    selectedTokenKey: MutableState<String?>,
    models: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Appends to messages without clearing; an unknown sessionId adds nothing. getSessions runs
    // outside runCatching, so an exception from it ends this function before loading is cleared.
    ZClawApi.getSessions(instanceId).firstOrNull { it.id == sessionId }?.messages?.forEach { messages.add(it.role to it.content) }
    // The label depends on whether the native engine reports itself available, and includes its
    // version when it does.
    engineName.value = if (ZClawNativeApi.isAvailable) LF("Rust 原生引擎 · %s", ZClawNativeApi.version) else L("纯 Kotlin 兼容引擎")
    // A failed restore leaves nothing selected; the panel then asks for a key.
    runCatching {
        loadConfiguration(context, sessionTokenIdKey, sessionModelKey, tokens, loadingModels, selectedTokenId,
            selectedTokenKey, models, selectedModel)
    }
    // Clearing loading reveals the panel, list and input bar with whatever selection the restore
    // produced.
    loading.value = false
}

// Without any key an auto key is created; otherwise the key picker is opened.
private fun onSelectKeyClick(
    scope: CoroutineScope, tokens: MutableState<List<Token>>, context: Context, loadingModels: MutableState<Boolean>,
    sessionTokenIdKey: String, sessionModelKey: String, selectedTokenId: MutableState<Long?>,
    selectedTokenKey: MutableState<String?>, models: MutableState<List<String>>, selectedModel: MutableState<String?>,
    showModelPicker: MutableState<Boolean>, showTokenPicker: MutableState<Boolean>,
) {
    if (tokens.value.isEmpty()) {
        autoCreateKey(scope, context, loadingModels, tokens, sessionTokenIdKey, sessionModelKey, selectedTokenId,
            selectedTokenKey, models, selectedModel, showModelPicker)
    } else {
        // With keys present, only the picker opens; configuring happens when a key is chosen in
        // the dialog.
        showTokenPicker.value = true
    }
}

/** Creates (or reuses) the "ulnclaw-auto" key, configures it and opens the model picker. */
private fun autoCreateKey(
    scope: CoroutineScope, context: Context, loadingModels: MutableState<Boolean>, tokens: MutableState<List<Token>>,
    sessionTokenIdKey: String, sessionModelKey: String, selectedTokenId: MutableState<Long?>,
    selectedTokenKey: MutableState<String?>, models: MutableState<List<String>>, selectedModel: MutableState<String?>,
    showModelPicker: MutableState<Boolean>,
) {
    // Launched in the screen scope so the click handler returns at once and the work is cancelled
    // if the screen leaves.
    scope.launch {
        autoCreateKeyAndPick(context, loadingModels, tokens, sessionTokenIdKey, sessionModelKey, selectedTokenId,
            selectedTokenKey, models, selectedModel, showModelPicker)
    }
}

/** Remembers a per-session setting (prefs "zclaw_config"). */
internal fun saveSessionSetting(context: Context, key: String, value: String) {
    // apply writes asynchronously, into the same preferences file that configureToken and
    // loadConfiguration read and write.
    context.getSharedPreferences("zclaw_config", Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

/**
 * A null Uri, from a cancelled picker, does nothing; otherwise the image is read in a coroutine in
 * the given scope.
 */
internal fun onImagePicked(
    scope: CoroutineScope,
    context: Context,
    pendingImage: MutableState<PendingChatImage?>,
    imageProcessing: MutableState<Boolean>,
    uri: Uri?
) {
    if (uri != null) {
        scope.launch {
            attachPickedImage(context, uri, pendingImage, imageProcessing)
        }
    }
}

/**
 * Reads the picked image and either attaches it as pending or shows a short toast when reading
 * returns null; any earlier pending image is replaced on success.
 */
suspend fun attachPickedImage(
    context: Context,
    uri: Uri,
    pendingImage: MutableState<PendingChatImage?>,
    imageProcessing: MutableState<Boolean>
) {
    // Set before the read so the image button stays disabled for its whole duration.
    imageProcessing.value = true
    val image = loadPickedImage(context, uri)
    if (image != null) {
        pendingImage.value = image
    } else {
        Toast.makeText(context, L("图片读取失败"), Toast.LENGTH_SHORT).show()
    }
    // Reset after both success and failure, so a failed read also ends the processing state.
    imageProcessing.value = false
}

/**
 * Resolves the token's key value, fetches the models it can use and makes it the selection with no
 * model chosen. It returns false without touching the selection when the key is blank, and
 * otherwise returns whether any model came back. configuring is true for the duration and drives
 * the loading labels.
 */
internal suspend fun configureToken(
    context: Context,
    tokenIdKey: String,
    modelKey: String,
    configuring: MutableState<Boolean>,
    selectedTokenId: MutableState<Long?>,
    apiKey: MutableState<String?>,
    models: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
    token: Token,
    persist: Boolean = true,
): Boolean {
    configuring.value = true
    // A null key is treated like a blank one, so both take the early return.
    val key = TokenApi.getKey(token.id) ?: ""
    if (key.isBlank()) {
        configuring.value = false
        return false
    }
    // The selection below is applied even if this list is empty; the panel then shows the
    // no-models warning.
    val availableModels = TokenApi.listModels(key)
    selectedTokenId.value = token.id
    apiKey.value = key
    models.value = availableModels
    // The previous model may not exist for the new key, so the choice is cleared and the user must
    // pick again.
    selectedModel.value = null
    // With persist, the scoped token id is stored and the scoped model and legacy "api_key"
    // entries are removed; picking token 7 leaves only "session_abc_token_id" = 7 for session
    // "abc".
    if (persist) {
        context.getSharedPreferences("zclaw_config", Context.MODE_PRIVATE).edit()
            .putLong(tokenIdKey, token.id)
            .remove(modelKey)
            .remove("api_key")
            .apply()
    }
    configuring.value = false
    // True means the model picker has something to show; callers open it only then.
    return availableModels.isNotEmpty()
}

/**
 * Restores the saved key and model for a session. It reloads the token list, reads the scoped
 * entries or the legacy "token_id" and "model" ones, reconfigures the saved token without
 * persisting, and keeps the saved model only if that key still offers it. It clears every
 * selection when nothing can be restored.
 */
internal suspend fun loadConfiguration(
    context: Context,
    tokenIdKey: String,
    modelKey: String,
    tokens: MutableState<List<Token>>,
    configuring: MutableState<Boolean>,
    selectedTokenId: MutableState<Long?>,
    apiKey: MutableState<String?>,
    models: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
) {
    val preferences = context.getSharedPreferences("zclaw_config", Context.MODE_PRIVATE)
    tokens.value = TokenApi.list()

    // Without scoped keys, fall back to the legacy "token_id" / "model" entries and migrate them below.
    val hasScopedConfig = preferences.contains(tokenIdKey)
    // takeIf turns the missing-entry default -1, and any id of 0 or below, into null; a legacy
    // "token_id" of 5 gives 5.
    val savedTokenId = (
        if (hasScopedConfig) preferences.getLong(tokenIdKey, -1L)
        else preferences.getLong("token_id", -1L)
    ).takeIf { it > 0L }
    val savedModel = if (hasScopedConfig) {
        preferences.getString(modelKey, null)
    } else {
        preferences.getString("model", null)
    }

    // Null when no id was saved or the saved token no longer appears in the list.
    val token = tokens.value.firstOrNull { savedTokenId != null && it.id == savedTokenId }
    // persist = false matters here: a persisting configureToken would remove the saved model
    // before it could be restored below.
    if (token != null && configureToken(
            context, tokenIdKey, modelKey, configuring, selectedTokenId, apiKey, models, selectedModel,
            token, persist = false
        )
    ) {
        // A saved model the key no longer offers is dropped, leaving the user to pick again.
        savedModel?.takeIf { it in models.value }?.let { selectedModel.value = it }
        // Migration copies the legacy token id, and a still-valid legacy model, into this
        // session's scoped keys and removes "api_key"; the legacy "token_id" and "model" entries
        // themselves are kept.
        if (!hasScopedConfig) {
            val editor = preferences.edit().putLong(tokenIdKey, token.id)
            savedModel?.takeIf { it in models.value }?.let { editor.putString(modelKey, it) }
            editor.remove("api_key").apply()
        }
        // Returning here skips the reset below, keeping the restored selection.
        return
    }

    // Reached when nothing is saved, the token is gone, its key is blank or it offers no models;
    // in the last case the selection configureToken just wrote is undone, so the panel asks for a
    // key again.
    selectedTokenId.value = null
    apiKey.value = null
    models.value = emptyList()
    selectedModel.value = null
}
