/*
 * Shows a round button and a picker dialog for choosing the app language from the AppLang values.
 * The current choice is read from Lang.mode as Compose state, so any Lang.setMode call, from a
 * tap, a dialog row or its radio button, recomposes both the button and the dialog with the new
 * selection. The remembered showMenu flag is the only local state and decides whether the dialog
 * is composed at all.
 */
package com.callerix.ulnvault.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callerix.ulnvault.ui.i18n.AppLang
import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * The opt-in covers combinedClickable, which is what gives the button separate tap and long-press
 * handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LoginLangButton(modifier: Modifier = Modifier) {
    val theme = currentTheme
    // The tap handler steps from this value to the next enum entry: with three values and mode at
    // index 2, (2 + 1) % 3 gives 0, so it wraps to the first; an index of -1 would also give 0.
    val mode by Lang.mode.collectAsState()
    // remember keeps the flag across recompositions, but it resets to closed whenever this
    // composable leaves the composition.
    var showMenu by remember { mutableStateOf(false) }

    // Tap cycles to the next language, long press opens the picker dialog
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(theme.cSurface)
            .combinedClickable(
                onClick = {
                    val langs = AppLang.values()
                    val next = langs[(langs.indexOf(mode) + 1) % langs.size]
                    Lang.setMode(next)
                },
                onLongClick = { showMenu = true }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon is the button's only visible content, so its content description is what
        // accessibility services announce for it.
        Icon(
            imageVector = Icons.Default.Language,
            contentDescription = L("语言"),
            modifier = Modifier.size(20.dp),
            tint = theme.cTextSecondary
        )
    }

    // The dialog is composed only while the flag is set; a back press, an outside tap, the cancel
    // button or a choice each clear it.
    if (showMenu) {
        // The confirm slot is left empty because choosing a row applies the language at once.
        AlertDialog(
            onDismissRequest = { showMenu = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showMenu = false }) {
                    Text(L("取消"), color = theme.cTextSecondary)
                }
            },
            title = { Text(L("语言"), color = theme.cText) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows follow the enum's declaration order, the same order the tap cycles
                    // through.
                    AppLang.values().forEach { lang ->
                        val selected = lang == mode
                        // The whole row is clickable, so a tap anywhere on it selects that
                        // language and closes the dialog.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) theme.cSurfaceActive else theme.cInputBg)
                                .clickable {
                                    Lang.setMode(lang)
                                    showMenu = false
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio button handles its own clicks, so it repeats the row's
                            // actions rather than relying on the row's handler.
                            RadioButton(
                                selected = selected,
                                onClick = {
                                    Lang.setMode(lang)
                                    showMenu = false
                                }
                            )
                            Spacer(Modifier.width(10.dp))
                            // The label is shown exactly as the enum provides it.
                            Text(lang.label, color = theme.cText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            },
            containerColor = theme.cSurface
        )
    }
}
