/*
 * Serializable payment method entry; disabled is an optional string, null when absent.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class PayMethod(
    val name: String = "",
    val type: String = "",
    val disabled: String? = null
)
