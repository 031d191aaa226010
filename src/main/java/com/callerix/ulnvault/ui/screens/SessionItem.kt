/*
 * Display text, a local flag and optional identifiers describing one listed session entry.
 */
package com.callerix.ulnvault.ui.screens

data class SessionItem(
    val title: String,
    val subtitle: String,
    val isLocal: Boolean,
    val tenantId: String = "",
    val sessionId: Long = 0,
    val localInstanceId: String = "",
    val localSessionId: String = "",
)
