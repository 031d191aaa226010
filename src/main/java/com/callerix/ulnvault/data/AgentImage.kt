package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/** An image known to the agent, identified by [key]. */
@Serializable
data class AgentImage(
    val key: String = "",
    val name: String = "",
    val image: String = "",
    val description: String = "",
)
