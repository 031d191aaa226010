/*
 * Renders the create button's label from the shared creating flag, so the text switches whenever
 * that state changes.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

// Content of the create button, showing progress while creating
internal class CreateButtonContent(
    private val theme: AppTheme,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading creating.value here makes this recompose when createToken clears the flag.
        Text(L(if (creating.value) "创建中…" else "创建"), color = theme.cPrimary)
    }
}
