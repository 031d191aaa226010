package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.i18n.L

/**
 * Token selector label — text derived from reactive state.
 *
 * @param tokenName Name of the selected Token, or null
 * @param apiKeyLoading Whether a Token is being created or loaded
 * @param tokenList Available Token list
 */
@androidx.compose.runtime.Composable
fun RowScope.ZClawChatScreenTokenLabel(
    tokenName: String?,
    apiKeyLoading: MutableState<Boolean>,
    tokenList: MutableState<List<Token>>
) {
    val t = tokenName
    val isApiKeyLoading = apiKeyLoading.value
    val tokenListSnapshot = tokenList.value
    // Order matters: loading with no tokens wins over the null-name prompts.
    val display = when {
        // Loading while tokens already exist falls through, so the current name or the pick prompt
        // stays visible.
        isApiKeyLoading && tokenListSnapshot.isEmpty() -> L("正在创建令牌…")
        t == null && tokenListSnapshot.isEmpty() -> L("1. 创建你的令牌")
        t == null -> L("1. 选择 API Key")
        else -> "Key：$t"
    }
    Text(display)
}
