/*
 * Renders a row label whose colour and weight show selection: primary and semibold when selected,
 * muted and normal otherwise.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
private fun RowScope.LabelText(label: String, selected: Boolean, t: AppTheme) {
    Text(label, color = if (selected) t.cPrimary else t.cTextMuted,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
}
