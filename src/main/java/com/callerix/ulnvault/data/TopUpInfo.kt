/*
 * Holds top-up settings decoded by kotlinx.serialization; a missing key takes its default, so
 * min_topup becomes 1.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class TopUpInfo(
    val enable_online_topup: Boolean = false,
    val enable_alipay_app: Boolean = false,
    val min_topup: Long = 1,
    val amount_options: List<Long> = emptyList(),
    val pay_methods: List<PayMethod> = emptyList()
)
