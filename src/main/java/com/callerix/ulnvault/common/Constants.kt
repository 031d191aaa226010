/*
 * Holds the app's shared constants: the server base URL, the quota-per-dollar rate, persisted
 * storage keys, legal page URLs and paths, the privacy agreement version, and localized display
 * strings.
 */
package com.callerix.ulnvault.common

import com.callerix.ulnvault.ui.i18n.L

object Constants {
    /** 接口根地址（系统属性 ulnvault.base_url 可改指其它服务器，如本机的替身服务器） */
    val BASE_URL: String get() = System.getProperty("ulnvault.base_url") ?: "https://ai.vaultapp.example"

    /** 1 USD = 500000 积分 */
    const val QUOTA_PER_USD = 500000.0

    /** 格式化积分数值（千位分隔） */
    fun formatPoints(quota: Long): String {
        // Locale.US fixes the grouping separator to a comma whatever the device locale, so 1234567
        // becomes "1,234,567" and -5000 becomes "-5,000".
        return java.lang.String.format(java.util.Locale.US, "%,d", quota)
    }

    /** 存储 Key */
    const val STORAGE_ACCESS_TOKEN = "access_token"
    /**
     * These strings are the persisted key names, so changing one leaves values saved under the old
     * name unreachable.
     */
    const val STORAGE_SESSION_COOKIE = "session_cookie"
    const val STORAGE_USER_ID = "user_id"
    const val STORAGE_USERNAME = "username"
    const val STORAGE_PRIVACY_AGREED = "privacy_agreed"
    const val STORAGE_PRIVACY_AGREED_AT = "privacy_agreed_at"
    const val STORAGE_PRIVACY_AGREEMENT_VER = "privacy_agreement_ver"

    /** 隐私政策 / 用户协议 URL */
    const val URL_PRIVACY_POLICY = "https://ai.vaultapp.example/privacy-policy"
    const val URL_USER_AGREEMENT = "https://ai.vaultapp.example/user-agreement"

    /** 隐私协议版本号 */
    const val PRIVACY_AGREEMENT_VERSION = 1

    /** APP 显示名称 */
    val APP_NAME: String
        get() = L("Ulnvault·爻荚")
    /**
     * APP_NAME and APP_SUBTITLE are getters, not constants, so L is evaluated on each read and
     * follows the current language.
     */
    val APP_SUBTITLE: String
        get() = L("连接智能，启迪万象")
    /** 版本号 */
    const val APP_VERSION = "2.1.0"
    /** 隐私政策 API 路径 */
    const val API_PRIVACY_POLICY = "/api/privacy-policy"
    /** 用户协议 API 路径 */
    const val API_USER_AGREEMENT = "/api/user-agreement"
}
