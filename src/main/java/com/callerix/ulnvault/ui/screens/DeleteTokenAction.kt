/*
 * Click callback object for deleting one token: each invocation launches a coroutine in the given
 * scope that calls the delete API with the token's id.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Deletes the token and reloads the list on success
internal class DeleteTokenAction(
    private val scope: CoroutineScope,
    private val tok: Token,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val tokens: MutableState<List<Token>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val ok = TokenApi.delete(tok.id)
            // A false result leaves the list untouched; only on success is the list reloaded
            // through the shared loading and tokens state.
            if (!ok) toast(context, L("删除失败"))
            else {
                toast(context, L("已删除"))
                load(loading, tokens)
            }
        }
    }
}
