/*
 * Describes one colour theme as hex colour strings plus Chinese and English labels, and turns each
 * string into a Compose Color when read. The localized getters choose the label from the global
 * Lang setting at the moment they are read.
 */
package com.callerix.ulnvault.ui.theme

import androidx.compose.ui.graphics.Color
import com.callerix.ulnvault.ui.i18n.Lang

/**
 * nameEn and descEn default to empty, and an empty English label makes nameL10n or descL10n fall
 * back to the Chinese name or desc even in English mode.
 */
data class AppTheme(
    val id: Int, val name: String, val desc: String,
    val nameEn: String = "", val descEn: String = "",
    val isDark: Boolean,
    val background: String, val surface: String, val surfaceHover: String, val surfaceActive: String,
    val primary: String, val primaryDim: String, val accent: String,
    val text: String, val textSecondary: String, val textMuted: String,
    val border: String, val success: String, val warning: String, val error: String, val inputBg: String
) {
    /**
     * Each c-prefixed getter parses its string again on every read and caches nothing. parseColor
     * throws IllegalArgumentException for a malformed value, so a bad hex string fails only when
     * that colour is first read, not when the theme is built. All bundled values are six-digit
     * #RRGGBB, which gives fully opaque colours.
     */
    val cBackground get() = Color(android.graphics.Color.parseColor(background))
    val cSurface get() = Color(android.graphics.Color.parseColor(surface))
    val cSurfaceHover get() = Color(android.graphics.Color.parseColor(surfaceHover))
    val cSurfaceActive get() = Color(android.graphics.Color.parseColor(surfaceActive))
    val cPrimary get() = Color(android.graphics.Color.parseColor(primary))
    val cPrimaryDim get() = Color(android.graphics.Color.parseColor(primaryDim))
    val cAccent get() = Color(android.graphics.Color.parseColor(accent))
    val cText get() = Color(android.graphics.Color.parseColor(text))
    val cTextSecondary get() = Color(android.graphics.Color.parseColor(textSecondary))
    val cTextMuted get() = Color(android.graphics.Color.parseColor(textMuted))
    val cBorder get() = Color(android.graphics.Color.parseColor(border))
    val cSuccess get() = Color(android.graphics.Color.parseColor(success))
    val cWarning get() = Color(android.graphics.Color.parseColor(warning))
    val cError get() = Color(android.graphics.Color.parseColor(error))
    val cInputBg get() = Color(android.graphics.Color.parseColor(inputBg))

    /** 国际化名称 */
    val nameL10n get() = if (Lang.isEnglish && nameEn.isNotEmpty()) nameEn else name
    /** 国际化描述 */
    val descL10n get() = if (Lang.isEnglish && descEn.isNotEmpty()) descEn else desc
}
