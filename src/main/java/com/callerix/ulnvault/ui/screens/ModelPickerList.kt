/*
 * Renders picker entries as a lazy list: group headers show a name and item count, and model
 * entries are full-width buttons. Tapping a model writes its id to the shared selectedModel state
 * and persists it under sessionModelKey through saveSessionSetting. It then closes the picker by
 * clearing showModelPicker. ModelPickerLabel fills each model button, with the short name taking
 * the spare width.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.theme.AppTheme

@Composable
internal fun ModelPickerList(
    pickerItems: List<ModelPickerItem>,
    t: AppTheme,
    context: Context,
    sessionModelKey: String,
    selectedModel: MutableState<String?>,
    showModelPicker: MutableState<Boolean>
) {
    LazyColumn {
        items(pickerItems) { item ->
            when (item) {
                is ModelPickerItem.Header -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(item.group, color = t.cPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(6.dp))
                    Text(item.count.toString(), color = t.cTextMuted, fontSize = 11.sp)
                }
                is ModelPickerItem.Model -> {
                    // The click lambda is remembered per item, context and key, so the same
                    // instance is reused across recompositions while those stay equal; the state
                    // holders are not keys.
                    val onClick = remember(item, context, sessionModelKey) {
                        {
                            selectedModel.value = item.id
                            saveSessionSetting(context, sessionModelKey, item.id)
                            // Closing comes last, so the selection and the saved setting are both
                            // written before the picker goes away.
                            showModelPicker.value = false
                        }
                    }
                    TextButton(onClick, modifier = Modifier.fillMaxWidth()) {
                        ModelPickerLabel(item, t)
                    }
                }
            }
        }
    }
}

/** A model row of the picker: its short name, then its full id. */
@Composable
internal fun RowScope.ModelPickerLabel(item: ModelPickerItem.Model, t: AppTheme) {
    // weight(1f) gives the short name all the width left after the id, so the id keeps its natural
    // width at the row's end.
    Text(item.shortName, color = t.cText, fontSize = 14.sp, modifier = Modifier.weight(1f))
    Text(item.id, color = t.cTextMuted, fontSize = 11.sp)
}
