/*
 * Draws the send arrow icon, which mirrors in right-to-left layouts, with its tint chosen by the
 * theme.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
internal fun SendIcon(theme: AppTheme) {
    // The tint depends only on isDark: a fixed color constant in dark mode and white otherwise,
    // never a theme color slot.
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = L("发送"),
        tint = if (theme.isDark) Color(0xFF0F1117) else Color.White
    )
}
