/*
 * Renders a fixed label passed through L as a Text in the theme's cPrimary colour at 13 sp, for
 * use inside a row-scoped content slot.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * Holds only the theme, so every instance draws the same label.
 */
internal class CopyAllBackupCodesLinkText(private val t: AppTheme) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = L("复制全部备用码"), color = t.cPrimary, fontSize = 13.sp)
    }
}
