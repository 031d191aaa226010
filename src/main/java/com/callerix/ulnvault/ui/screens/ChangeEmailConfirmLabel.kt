/*
 * Labels the confirm button, showing the busy text whenever busy is true and the confirm text
 * otherwise, both passed through L.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.ui.i18n.L

@Composable
internal fun RowScope.ChangeEmailConfirmLabel(busy: MutableState<Boolean>) {
    Text(L(if (busy.value) "处理中…" else "确认更换"))
}
