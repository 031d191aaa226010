/*
 * Deletes the sessions of each OAP instance, then of each ZClaw instance, one at a time, and
 * finally reloads the list into the given loading and items states via loadChatList.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.api.ChatApi
import com.callerix.ulnvault.data.api.OapApi
import com.callerix.ulnvault.data.api.ZClawApi

suspend fun clearChatSessionsAndReload(
    loading: MutableState<Boolean>,
    items: MutableState<List<SessionItem>>
) {
    // 任一步失败即停止删除，但仍会重新加载列表
    try {
        for (inst in OapApi.getInstances()) {
            // OAP sessions are listed and deleted through ChatApi by tenant_id, while ZClaw
            // sessions use the instance id.
            val list = ChatApi.getSessions(inst.tenant_id)
            for (s in list) {
                ChatApi.deleteSession(inst.tenant_id, s.id)
            }
        }
        for (inst in ZClawApi.getInstances()) {
            val list = ZClawApi.getSessions(inst.id)
            for (s in list) {
                ZClawApi.deleteSession(inst.id, s.id)
            }
        }
    } catch (_: Throwable) {}
    loadChatList(loading, items)
}
