/*
 * Serializable check-in result; absent keys decode to zero quota and an empty date.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResult(
    val quota_awarded: Long  = 0,
    val checkin_date:  String = "",
)
