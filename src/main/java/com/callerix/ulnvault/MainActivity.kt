/*
 * Hosts the Compose UI and keeps the window in step with shared stores for theme and language. The
 * base context is wrapped by Lang before any resources load. Inside setContent, collected flows
 * drive three effects: recreating the activity when Lang asks, pushing system dark mode into
 * ThemeStore, and recoloring the system bars from the current theme. MainContent is then drawn
 * inside UlnvaultTheme.
 */
package com.callerix.ulnvault

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.theme.ThemeStore
import com.callerix.ulnvault.ui.theme.UlnvaultTheme

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The wrap must happen at attach time, before resources are resolved, so a new language
        // only shows after recreate() runs this path again.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val currentTheme by ThemeStore.current.collectAsState()
            val followSystem by ThemeStore.followSystem.collectAsState()
            // 语言改变时重启 Activity 以应用新的 attachBaseContext
            val langRev by Lang.revision.collectAsState()
            LaunchedEffect(langRev) {
                // This effect also runs on the first composition, so whether the activity restarts
                // depends on consumeRecreate's answer, not on the revision value alone.
                if (Lang.consumeRecreate()) recreate()
            }
            // 跟随系统外观：监听系统深色模式变化并联动切换主题
            val isSystemDark = isSystemInDarkTheme()
            LaunchedEffect(followSystem, isSystemDark) {
                applySystemTheme(isSystemDark, followSystem)
            }
            // 状态栏颜色跟随主题：把状态栏背景设为主题 background，图标按亮/暗主题自适应
            val bgColor = android.graphics.Color.parseColor(currentTheme.background)
            // This runs again on each recomposition that reads a new currentTheme, so bar colors
            // and icon contrast switch with the theme.
            enableEdgeToEdge(
                statusBarStyle = if (currentTheme.isDark) SystemBarStyle.dark(bgColor)
                else SystemBarStyle.light(bgColor, bgColor),
                navigationBarStyle = if (currentTheme.isDark) SystemBarStyle.dark(bgColor)
                else SystemBarStyle.light(bgColor, bgColor)
            )
            UlnvaultTheme(theme = currentTheme) {
                MainContent()
            }
        }
    }
}
