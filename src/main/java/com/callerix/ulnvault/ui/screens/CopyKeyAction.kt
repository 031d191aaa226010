/*
 * Acts as a click callback: each invocation launches a coroutine in the supplied scope that
 * fetches the key for this token's id.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches the token's key and copies it to the clipboard
internal class CopyKeyAction(
    private val scope: CoroutineScope,
    private val tok: Token,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val k = TokenApi.getKey(tok.id)
            // A null key counts as a failed fetch, so a failure toast is shown instead of copying.
            if (k != null) copy(context, k, "token")
            else toast(context, L("获取 Key 失败"))
        }
    }
}
