/*
 * Serializable page of items whose fields default to zero or empty when absent.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class PageResult<T>(
    val page: Int = 0,
    val page_size: Int = 0,
    val total: Int = 0,
    val items: List<T> = emptyList()
)
