/*
 * Lists the selectable display languages with their stored codes and labels; any unknown or null
 * code resolves to SYSTEM.
 */
package com.callerix.ulnvault.ui.i18n

/** 应用内语言偏好；[SYSTEM] 表示跟随系统。 */
enum class AppLang(val code: String, val label: String) {
    SYSTEM("system", "跟随系统 / Follow system"),
    ZH("zh", "简体中文"),
    EN("en", "English"),
    ;

    companion object {
        fun from(code: String?): AppLang = values().firstOrNull { it.code == code } ?: SYSTEM
    }
}
