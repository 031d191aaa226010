/*
 * Shows the create-token button's text, switching on the shared loading flag.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.ui.i18n.L

/** 创建令牌按钮文字: "创建中…" / "创建你的令牌" */
@androidx.compose.runtime.Composable
fun RowScope.ZClawChatScreenCreateButtonLabel(isApiKeyLoading: MutableState<Boolean>) {
    // Reading .value here makes the label recompose whenever the loading flag changes.
    Text(
        if (isApiKeyLoading.value) {
            L("创建中…")
        } else {
            L("创建你的令牌")
        }
    )
}
