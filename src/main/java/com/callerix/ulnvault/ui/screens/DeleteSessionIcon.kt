/*
 * Draws the delete icon at 18 dp, tinted with the theme's error colour, with the text returned by
 * L as its content description.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * Holds the theme so each invoke reads cError from it while composing.
 */
private class DeleteSessionIcon(private val theme: AppTheme) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Delete,
            L("删除会话"),
            modifier = Modifier.size(18.dp),
            tint = theme.cError,
        )
    }
}
