package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF

/**
 * Model selector label — text derived from reactive state.
 *
 * @param selectedModel Current model name
 * @param isApiKeyLoading Whether models are being loaded
 */
@androidx.compose.runtime.Composable
fun RowScope.ZClawChatScreenModelLabel(selectedModel: MutableState<String?>, isApiKeyLoading: MutableState<Boolean>) {
    val m = selectedModel.value
    // A chosen model always shows, even while loading; the loading text appears only when no model
    // is selected.
    val label = if (m != null) LF("模型：%s", m) else if (isApiKeyLoading.value) L("正在加载模型…") else L("2. 选择模型")
    Text(label)
}
