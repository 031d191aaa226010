/*
 * Labels the send-code button; a countdown above zero wins over busy and shows the number with an
 * s suffix, so 42 gives "42s", otherwise busy or idle text.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L

@Composable
internal fun RowScope.ChangeEmailSendCodeLabel(countdown: MutableIntState, busy: MutableState<Boolean>) {
    Text(text = if (countdown.intValue > 0) countdown.intValue.toString() + "s" else L(if (busy.value) "发送中…" else "获取邮箱验证码"), fontSize = 12.sp)
}
