/*
 * Holds the built-in themes and publishes the active theme and the follow-system flag as read-only
 * StateFlows, persisting both as ints through SecureStore. init loads the saved values; until it
 * runs, current is the Huawei theme and the flag is false. apply records a manual choice,
 * followSystem toggles the flag, and applySystem, fed the system dark state by its caller,
 * switches between the cosmic and Huawei themes only while the flag is on.
 */
package com.callerix.ulnvault.ui.theme

import android.content.Context
import com.callerix.ulnvault.data.store.SecureStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Id 0 is the fallback theme for init and the light theme that applySystem chooses.
 */
val THEME_HUAWEI = AppTheme(
    id = 0, name = "华为蓝", desc = "清新明亮 · 参照华为原生",
    nameEn = "Huawei Blue", descEn = "Fresh and bright · Huawei-native style",
    isDark = false,
    background = "#F1F3F5", surface = "#FFFFFF", surfaceHover = "#F0F2F5", surfaceActive = "#E8EDF5",
    primary = "#007DFF", primaryDim = "#0066D4", accent = "#34A853",
    text = "#182431", textSecondary = "#66728A", textMuted = "#66728A",
    border = "#E5E7EB", success = "#34A853", warning = "#F59E0B", error = "#FA3755",
    inputBg = "#F5F6F7"
)

val THEME_COSMIC = AppTheme(
    id = 1, name = "深空紫", desc = "深邃紫调 · 沉浸暗夜",
    nameEn = "Deep Space Purple", descEn = "Deep purple · immersive night",
    isDark = true,
    background = "#0f1117", surface = "#1a1d27", surfaceHover = "#252836", surfaceActive = "#2a2d3a",
    primary = "#818cf8", primaryDim = "#6366f1", accent = "#c4b5fd",
    text = "#e2e8f0", textSecondary = "#94a3b8", textMuted = "#94A3B8",
    border = "#2a2d3a", success = "#22c55e", warning = "#f59e0b", error = "#ef4444",
    inputBg = "#252836"
)

/**
 * applySystem never picks this theme, so it can only be reached through apply.
 */
val THEME_INK = AppTheme(
    id = 2, name = "墨韵灰", desc = "VS Code 风 · 极简灰调",
    nameEn = "Ink Grey", descEn = "VS Code style · minimal grey",
    isDark = true,
    background = "#1e1e1e", surface = "#2d2d2d", surfaceHover = "#3c3c3c", surfaceActive = "#383838",
    primary = "#0078D4", primaryDim = "#005A9E", accent = "#4daafc",
    text = "#E8E8E8", textSecondary = "#B3B3B3", textMuted = "#A6A6A6",
    border = "#3c3c3c", success = "#4ec9b0", warning = "#ce9178", error = "#f44747",
    inputBg = "#3c3c3c"
)

object ThemeStore {
    // Lookups match on id with firstOrNull, not on list position, so reordering this list does not
    // change which theme an id selects.
    val themes = listOf(THEME_HUAWEI, THEME_COSMIC, THEME_INK)

    private val _current = MutableStateFlow(THEME_HUAWEI)
    val current: StateFlow<AppTheme> = _current.asStateFlow()

    /** 是否跟随系统深色模式 */
    private val _followSystem = MutableStateFlow(false)
    val followSystem: StateFlow<Boolean> = _followSystem.asStateFlow()

    // Missing keys read as 0, so a first run yields follow-system off and the Huawei theme. init
    // does not call applySystem, so with follow-system on, current shows the saved manual theme
    // until the caller applies the system state.
    fun init(context: Context) {
        // 读取是否跟随系统
        _followSystem.value = SecureStore.getInt("theme_follow_system", 0) == 1
        // 读取手动选择的主题
        val id = SecureStore.getInt("theme_id", 0)
        _current.value = themes.firstOrNull { it.id == id } ?: THEME_HUAWEI
    }

    fun apply(themeId: Int) {
        // An unknown id returns here before any flag, theme or stored value is changed.
        val theme = themes.firstOrNull { it.id == themeId } ?: return
        // 手动选择时关闭"跟随系统"
        _followSystem.value = false
        SecureStore.putInt("theme_follow_system", 0)
        _current.value = theme
        SecureStore.putInt("theme_id", themeId)
    }

    /** 设置是否跟随系统 */
    fun followSystem(enabled: Boolean) {
        // Toggling only changes the flag; current stays as it is until the caller invokes
        // applySystem or apply.
        _followSystem.value = enabled
        SecureStore.putInt("theme_follow_system", if (enabled) 1 else 0)
    }

    /** 跟随系统时按系统深色模式切换主题 */
    fun applySystem(isDark: Boolean) {
        // While follow-system is off this returns at once, so a manual choice is never
        // overwritten.
        if (!_followSystem.value) return
        // This theme is not written to "theme_id", so the last manual choice survives and is
        // restored by the next init.
        _current.value = if (isDark) THEME_COSMIC else THEME_HUAWEI
    }
}
