/*
 * A user record that kotlinx.serialization encodes and decodes.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode.
 */
@Serializable
data class User(
    val id: Long = 0,
    val username: String = "",
    val email: String? = null,
    val access_token: String? = null,
    val need_phone: Boolean = false,
)
