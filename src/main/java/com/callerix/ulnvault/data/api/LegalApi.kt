package com.callerix.ulnvault.data.api

import kotlinx.serialization.json.jsonPrimitive

/**
 * 详述：法律协议 API — 封装从后端获取用户协议与隐私政策的远程访问逻辑。
 */
object LegalApi {

    /**
     * fetchAgreement — 从远程 API 获取法律协议文本。
     *
     * @param path API 路径（如 /api/user-agreement, /api/privacy-policy）
     * @param lang 语言 ID，为空时不附加参数
     * @return 协议文本，失败返回空字符串
     */
    suspend fun fetchAgreement(path: String, lang: String = ""): String {
        val langParam = if (lang.isNotBlank()) "?lang=$lang" else ""
        // A thrown error or a null response yields an empty string instead of propagating.
        val resp = try {
            ApiClient.getRaw("$path$langParam")
        } catch (_: Throwable) {
            return ""
        } ?: return ""
        if (!resp.success) return ""
        // A non-blank nested data field wins; otherwise fall back to the top-level data field,
        // then to an empty string.
        return resp.data?.get("data")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            ?: resp.raw?.get("data")?.jsonPrimitive?.content
            ?: ""
    }

    /** 获取用户协议 */
    suspend fun fetchUserAgreement(lang: String = ""): String = fetchAgreement("/api/user-agreement", lang)

    /** 获取隐私政策 */
    suspend fun fetchPrivacyPolicy(lang: String = ""): String = fetchAgreement("/api/privacy-policy", lang)
}
