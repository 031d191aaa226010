/*
 * Picks the confirm button caption from the busy and step state that the caller owns, so the
 * caption recomposes whenever either value changes.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.ui.i18n.L

/** 更换手机对话框确认按钮的文字，随处理状态与步骤变化 */
@Composable
internal fun RowScope.ChangePhoneConfirmLabel(
    busy: MutableState<Boolean>,
    step: MutableIntState,
) {
    // Busy takes priority over step; step 1 shows the next-step caption, and any other step value
    // shows the confirm caption.
    Text(
        L(
            if (busy.value) "处理中…"
            else if (step.intValue == 1) "下一步"
            else "确认更换"
        )
    )
}
