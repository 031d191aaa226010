/*
 * Draws the back arrow in the theme's text color.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon

import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * 返回箭头图标
 */
@androidx.compose.runtime.Composable
fun ZClawChatScreenBackIcon(t: AppTheme) {
    // Auto-mirrored, so it flips for right-to-left layouts; the localized label is its content
    // description.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, L("返回"), tint = t.cText)
}
