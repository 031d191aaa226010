/*
 * Serializable country record; fields missing on decode default to China, calling code 86 and the
 * "+86" prefix.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class IpCountry(
    val country: String = "CN",
    val calling_code: Int = 86,
    val default_e164_prefix: String = "+86",
)
