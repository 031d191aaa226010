/*
 * Suspending create flow for the dialog: it submits the trimmed name, reports the outcome by
 * toast, and on success closes the dialog, clears the input and reloads the list.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.i18n.L

// Creates a token with the trimmed name, then resets the dialog and reloads the list
internal suspend fun createToken(
    newName: MutableState<String>,
    context: Context,
    showCreate: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    tokens: MutableState<List<Token>>,
    creating: MutableState<Boolean>,
) {
    val name = newName.value.trim()
    val ok = TokenApi.create(name)
    if (!ok) toast(context, L("创建失败"))
    else {
        toast(context, L("创建成功"))
        showCreate.value = false
        newName.value = ""
        load(loading, tokens)
    }
    // Cleared on both paths, and only after any reload has finished, so the in-progress label
    // stays until then.
    creating.value = false
}
