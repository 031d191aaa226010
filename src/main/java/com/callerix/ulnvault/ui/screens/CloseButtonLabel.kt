/*
 * Draws only the label text of a close button; as a RowScope extension, it must be called inside
 * row-scoped content.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
fun RowScope.CloseButtonLabel(t: AppTheme) {
    Text(L("关闭"), color = t.cTextSecondary)
}
