/*
 * On click, opens a local item as a ZClaw chat by its local ids, and any other item as a chat by
 * tenant and session id.
 */
package com.callerix.ulnvault.ui.screens

class SessionClickHandler(
    private val item: SessionItem,
    private val onOpenZClawChat: (String, String) -> Unit,
    private val onOpenChat: (String, Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.isLocal) onOpenZClawChat(item.localInstanceId, item.localSessionId)
        else onOpenChat(item.tenantId, item.sessionId)
    }
}
