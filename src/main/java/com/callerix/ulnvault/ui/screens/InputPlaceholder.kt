/*
 * Renders the muted hint text shown inside the empty chat input, picking one of three messages.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * The token list is checked first, so an empty list shows the create-token hint even when a model
 * is selected; only with tokens and no model does it ask for a key and model.
 */
@Composable
internal fun InputPlaceholder(theme: AppTheme, tokens: MutableState<List<Token>>, selectedModel: MutableState<String?>) {
    // Context-aware placeholder
    Text(
        if (tokens.value.isEmpty()) L("点击创建你的令牌，开始对话")
        else if (selectedModel.value == null) L("请先选择 Key 和模型")
        else L("问 UlnClaw…"),
        color = theme.cTextMuted, fontSize = 14.sp
    )
}
