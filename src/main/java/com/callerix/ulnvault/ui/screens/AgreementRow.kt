/*
 * Draws the terms-consent row inside a FlowRow as a checkbox followed by four text pieces that can
 * wrap onto new lines. The plain text pieces flip the shared agreedTerms state the same way the
 * checkbox does. The two document titles do not toggle anything and instead pass a document key to
 * onViewLegal. Both states belong to the caller, which reads them when validating the form.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.AppTheme

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AgreementRow(
    t: AppTheme,
    onViewLegal: (String) -> Unit,
    agreedTerms: MutableState<Boolean>,
    formError: MutableState<String?>,
) {
    // A tap on the text always clears formError, even when that tap unchecks the box.
    val toggle = {
        agreedTerms.value = !agreedTerms.value
        formError.value = null
    }
    Checkbox(
        checked = agreedTerms.value,
        onCheckedChange = { agreedTerms.value = it; if (it) formError.value = null },
        colors = CheckboxDefaults.colors(
            checkedColor = t.cPrimary,
            uncheckedColor = t.cTextMuted,
            checkmarkColor = t.cBackground,
        ),
    )
    Text(
        L("我已阅读并同意"),
        modifier = Modifier.clickable(onClick = toggle).padding(vertical = 10.dp),
        color = t.cTextMuted,
        fontSize = 12.sp,
    )
    Text(
        L("《用户协议》"),
        modifier = Modifier.clickable { onViewLegal("agreement") }.padding(vertical = 10.dp),
        color = t.cPrimary,
        fontSize = 12.sp,
    )
    Text(
        L("和"), modifier = Modifier.clickable(onClick = toggle).padding(vertical = 10.dp),
        color = t.cTextMuted, fontSize = 12.sp,
    )
    Text(
        L("《隐私政策》"),
        modifier = Modifier.clickable { onViewLegal("privacy") }.padding(vertical = 10.dp),
        color = t.cPrimary,
        fontSize = 12.sp,
    )
}
