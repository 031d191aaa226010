/*
 * Serializable instance cap, agent image and CPU and memory limits; fields missing on decode
 * default to zero or empty.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class OapPlan(
    val max_instances: Int = 0,
    val agent_image: String = "",
    val cpu_limit: String = "",
    val memory_limit: String = "",
)
