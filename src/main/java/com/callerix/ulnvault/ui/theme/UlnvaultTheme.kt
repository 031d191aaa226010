/*
 * Publishes an AppTheme to the Compose tree in two ways at once. UlnvaultTheme builds a Material 3
 * color scheme from the theme's colors, choosing the dark or light base from isDark. It also
 * provides the theme itself through a composition local, so composables can read custom fields
 * through currentTheme. Outside UlnvaultTheme, currentTheme yields the local's default,
 * THEME_HUAWEI.
 */
package com.callerix.ulnvault.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A static local: providing a different theme recomposes everything under the provider, not only
 * the composables that read it.
 */
private val LocalAppTheme = staticCompositionLocalOf { THEME_HUAWEI }

/** 当前主题：[UlnvaultTheme] 提供的 [AppTheme]。 */
val currentTheme: AppTheme
    @Composable get() = LocalAppTheme.current

/** 以 [theme] 的配色包裹界面：Material 配色跟随主题，[currentTheme] 读到它。 */
@Composable
fun UlnvaultTheme(theme: AppTheme, content: @Composable () -> Unit) {
    // Both branches map the same seven roles, and only the base scheme differs. Any role not
    // listed here keeps Material's dark or light default.
    val colors = if (theme.isDark) darkColorScheme(
        primary = theme.cPrimary, secondary = theme.cAccent, background = theme.cBackground,
        surface = theme.cSurface, onBackground = theme.cText, onSurface = theme.cText, error = theme.cError,
    ) else lightColorScheme(
        primary = theme.cPrimary, secondary = theme.cAccent, background = theme.cBackground,
        surface = theme.cSurface, onBackground = theme.cText, onSurface = theme.cText, error = theme.cError,
    )
    // The provider encloses MaterialTheme, so content sees both the Material colors and the
    // AppTheme.
    CompositionLocalProvider(LocalAppTheme provides theme) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
