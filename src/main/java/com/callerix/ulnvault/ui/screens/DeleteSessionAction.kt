/*
 * A no-argument callback that launches a coroutine to delete one session, then reloads the list
 * into sessions; any exception instead calls toast.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.ZClawSession
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteSessionAction(
    private val scope: CoroutineScope,
    private val session: ZClawSession,
    private val sessions: MutableState<List<ZClawSession>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                ZClawApi.deleteSession("local-zclaw", session.id)
                // Runs only after deleteSession returns, so a throw from either call leaves the
                // old list in place.
                sessions.value = ZClawApi.getSessions("local-zclaw")
            }.onFailure {
                toast(context, L("删除失败"))
            }
        }
    }
}
