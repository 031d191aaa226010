/*
 * Draws the inside of a copy-key button as a RowScope extension, so it must be called from a
 * Row-based slot such as a button's content lambda.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

// Content of the copy-key button
internal class CopyKeyButtonContent(private val theme: AppTheme) {
    @Composable
    fun RowScope.Content() {
        // The icon has a content description, is sized 14 by 14 dp and is tinted with
        // theme.cPrimary so it matches the label beside it.
        Icon(Icons.Default.ContentCopy, L("复制"),
            Modifier.height(14.dp).width(14.dp), tint = theme.cPrimary)
        // A 4 dp gap separates the icon from the 13 sp label.
        Spacer(Modifier.width(4.dp))
        Text(L("复制 Key"), color = theme.cPrimary, fontSize = 13.sp)
    }
}
