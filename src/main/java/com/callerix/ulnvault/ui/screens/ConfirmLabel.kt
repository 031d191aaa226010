/*
 * Draws the text L("确定") in the theme's primary color inside a row scope, such as a button's
 * content.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
internal fun RowScope.ConfirmLabel(t: AppTheme) {
    Text(L("确定"), color = t.cPrimary)
}
