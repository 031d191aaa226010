/*
 * Holds one instance record as a serializable data class; every field has a default, so decoding
 * tolerates absent keys.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class Instance(
    val tenant_id: String = "",
    val agent_image: String = "",
    val status: String = "",
    val host_port: Int? = null,
    val cpu_limit: String? = null,
    val memory_limit: String? = null,
    val model_name: String? = null,
    val token_key: String? = null,
    val created_at: String? = null
)
