package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.data.Instance

/** 云端智能体实例；各实例的会话见 [ChatApi]（/api/oap/chat/{tenantId}/...）。 */
object OapApi {

    /** 当前用户的实例；请求失败时返回空列表。 */
    suspend fun getInstances(): List<Instance> =
        ApiClient.get<List<Instance>>("/api/oap/instances").data ?: emptyList()
}
