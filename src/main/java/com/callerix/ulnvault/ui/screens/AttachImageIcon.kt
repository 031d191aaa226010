/*
 * Draws the add-photo icon in the theme's primary color, with an accessibility label from L.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
internal fun AttachImageIcon(theme: AppTheme) {
    // The description is read aloud by screen readers for this otherwise text-free button icon.
    Icon(
        Icons.Filled.AddPhotoAlternate,
        contentDescription = L("选择图片"),
        tint = theme.cPrimary
    )
}
