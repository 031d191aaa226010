/*
 * Renders the label for the disable action, choosing its colour from three shared states. For
 * example, with busy and locked false and input "123456", the label uses cError; if the input is
 * empty or either flag is true, it uses cTextMuted.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * Busy, locked and codeInput are read during composition, so any change to them recomposes the
 * label with the updated colour.
 */
internal class DisableTextButtonContent(private val t: AppTheme, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val locked: androidx.compose.runtime.MutableState<Boolean>, private val codeInput: androidx.compose.runtime.MutableState<String>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Shown in the error colour only while disabling can actually be triggered
        Text(text = L("关闭两步验证"), color = if ((!busy.value && !locked.value) && codeInput.value.length > 0) t.cError else t.cTextMuted, fontSize = 13.sp)
    }
}
