/*
 * Sends a share request to the server's share endpoint and reduces the raw reply to either a share
 * URL or a localized error message.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.ui.i18n.L
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object ShareApi {

    @Serializable
    data class ShareResult(val share_id: String = "", val url: String = "")

    /**
     * Returns Pair(shareUrl, errorMessage). On success, error is empty.
     */
    suspend fun createShare(title: String?, content: String?): Pair<String?, String?> {
        val fields = mutableMapOf<String, String?>("content" to content)
        /**
         * The title goes out only when it has non-whitespace text, while content is always
         * included, even if null.
         */
        if (!title.isNullOrBlank()) fields["title"] = title
        val resp = ApiClient.postRaw("/api/share", fields)
        return if (resp.success) {
            // A successful reply with a missing or blank "url" is still treated as a failure.
            val url = resp.data?.get("url")?.jsonPrimitive?.contentOrNull
            if (!url.isNullOrBlank()) Pair(url, "")
            else Pair(null, L("分享创建失败"))
        } else {
            // Uses the server's message unless it is blank.
            Pair(null, resp.message.ifBlank { L("分享创建失败") })
        }
    }
}
