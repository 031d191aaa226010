/*
 * Models a token record for serialization with kotlinx.serialization.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * Property names match JSON keys exactly as written, and defaults fill any absent field.
 */
@Serializable
data class Token(
    val id: Long = 0,
    val name: String = "",
    val key: String = "",
    val status: Int = 0,
    val remain_quota: Long = 0,
    val used_quota: Long = 0,
    val unlimited_quota: Boolean = false,
    val created_time: Long = 0
)
