/*
 * Publishes one reply through ShareApi and wraps the returned URL for the bubble's share menu.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.ui.chat.ChatShareHelper

/**
 * Share pages of agent replies. A reply is identified by its text: [getInfo] publishes it through
 * [ShareApi] and answers the page's link as the token.
 */
object ShareRepository {
    data class ShareInfo(val token: String, val sharedMessageIds: Set<String>)

    suspend fun getInfo(id: String): ShareInfo {
        val (url, _) = ShareApi.createShare(ChatShareHelper.buildTitle(id), id)
        /**
         * A null or blank URL gives an empty token and no ids, so the caller does not find its id
         * and sends no link.
         */
        return if (url.isNullOrBlank()) ShareInfo("", emptySet()) else ShareInfo(url, setOf(id))
    }

    fun shareUrl(token: String): String = token
}
