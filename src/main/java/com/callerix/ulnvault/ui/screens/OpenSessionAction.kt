/*
 * A no-argument callback that passes the fixed "local-zclaw" key and this session's id to
 * onOpenSession.
 */
package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.data.ZClawSession

private class OpenSessionAction(
    private val onOpenSession: (String, String) -> Unit,
    private val session: ZClawSession,
) : () -> Unit {
    override fun invoke() {
        onOpenSession("local-zclaw", session.id)
    }
}
