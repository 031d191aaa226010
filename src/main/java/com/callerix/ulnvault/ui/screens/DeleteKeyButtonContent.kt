/*
 * Draws the inside of a delete button as a RowScope extension: a small trash icon and a label,
 * both tinted with theme.cError.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

// Content of the delete button
internal class DeleteKeyButtonContent(private val theme: AppTheme) {
    @Composable
    fun RowScope.Content() {
        // The icon is 14 by 14 dp and has a content description; its size, the 4 dp gap and the 13
        // sp label follow the same layout as the copy-key button.
        Icon(Icons.Default.Delete, L("删除"),
            Modifier.height(14.dp).width(14.dp), tint = theme.cError)
        Spacer(Modifier.width(4.dp))
        Text(L("删除"), color = theme.cError, fontSize = 13.sp)
    }
}
