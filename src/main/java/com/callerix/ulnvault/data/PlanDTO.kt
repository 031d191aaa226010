/*
 * Serializable wrapper that holds one Plan under the plan key.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanDTO(
    val plan: Plan
)
