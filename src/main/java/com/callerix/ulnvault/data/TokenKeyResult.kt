/*
 * Wraps one key string, and JSON without a key field still decodes using its default.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenKeyResult(
    val key: String = ""
)
