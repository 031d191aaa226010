/*
 * Shows the eye icon for a password field, reading the shared passwordVisible state without
 * changing it.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
private fun PasswordVisibilityIcon(t: AppTheme, passwordVisible: MutableState<Boolean>) {
    Icon(
        if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = L(if (passwordVisible.value) "隐藏密码" else "显示密码"),
        tint = t.cTextSecondary,
    )
}
