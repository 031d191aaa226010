/*
 * Holds the app-wide language choice, saves it in SharedPreferences and exposes the resolved
 * English flag that the string lookup reads. init should run first, because it stores the
 * application context that setMode needs for saving and that systemLocale reads, and then it
 * restores the saved mode. setMode updates the mode, isEnglish, the stored code, the recreate flag
 * and revision together. Callers then check consumeRecreate to decide whether to recreate the
 * activity, and use wrap to build a context with the chosen locale.
 */
package com.callerix.ulnvault.ui.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用内中/英切换。
 *
 * - 持久化偏好到 `ulnvault_lang` SharedPreferences（key=`mode`）。
 * - [wrap] 给 Context 套上对应 [Configuration.locale]。
 * - [isEnglish] 同步当前实际语言（SYSTEM 下按系统判定），供 [L]/[LF] 直接查 [EnStrings] 字典。
 * - 语言变更时 [revision] +1。
 */
object Lang {
    private const val PREF_NAME = "ulnvault_lang"
    private const val KEY_MODE = "mode"

    private val _mode = MutableStateFlow(AppLang.SYSTEM)
    val mode = _mode.asStateFlow()

    /** 语义版本号：每次语言变更递增。 */
    private val _revision = MutableStateFlow(0)
    val revision = _revision.asStateFlow()

    /** 当前是否以英文显示（[setMode] / [init] 时重新计算）。 */
    @Volatile var isEnglish: Boolean = false
        private set

    /** [setMode] 置 true；[consumeRecreate] 消费后置 false。 */
    @Volatile private var recreatePending: Boolean = false

    /** 若本次语言变更需 `activity.recreate()`，消费并清除标记；否则返回 false。 */
    fun consumeRecreate(): Boolean {
        // This reads and clears the flag, so after one setMode only the first call returns true
        // and only one caller recreates.
        if (!recreatePending) return false
        recreatePending = false
        return true
    }

    /** 应用启动时调用一次，恢复持久化偏好。 */
    fun init(context: Context) {
        // Before init this stays null: setMode then skips saving through the safe calls, and
        // systemLocale falls back to Locale.getDefault.
        appContext = context.applicationContext
        val sp = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val saved = AppLang.from(sp.getString(KEY_MODE, null))
        _mode.value = saved
        isEnglish = resolveEnglish(saved)
    }

    fun setMode(mode: AppLang) {
        if (mode == _mode.value) return   // 未变更则不 bump，避免无谓 recreate
        _mode.value = mode
        isEnglish = resolveEnglish(mode)
        appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_MODE, mode.code)?.apply()
        // The flag is set before revision changes, so a collector reacting to the new revision
        // already sees a pending recreate.
        recreatePending = true
        _revision.value = _revision.value + 1
    }

    private fun resolveEnglish(mode: AppLang): Boolean = when (mode) {
        AppLang.EN -> true
        AppLang.ZH -> false
        // Any system language other than Chinese, for example fr, resolves to English.
        AppLang.SYSTEM -> !systemLocale().language.equals("zh", ignoreCase = true)
    }

    /** 系统首选语言（优先于 [Locale.getDefault]，后者可能已被 [wrap] 改写）。 */
    private fun systemLocale(): Locale {
        val locales = appContext?.resources?.configuration?.locales
        // Index 0 is the top preferred locale, and an empty list falls through to
        // Locale.getDefault.
        val first = if (locales != null && !locales.isEmpty) locales[0] else null
        return first ?: Locale.getDefault()
    }

    private var appContext: Context? = null

    /**
     * 按当前偏好包裹 Context 的 Locale。
     * [AppLang.SYSTEM] 直接返回原 context（跟随系统创建的本身就是正确的系统语言）。
     */
    fun wrap(base: Context): Context {
        val mode = _mode.value
        if (mode == AppLang.SYSTEM) return base
        val locale = if (mode == AppLang.EN) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
        // This is a process-wide side effect: every later Locale.getDefault() call returns this
        // locale until it is set again.
        Locale.setDefault(locale)
        // Copying the base configuration means only the locale fields differ, and
        // createConfigurationContext returns a new context while base stays unchanged.
        val config = Configuration(base.resources.configuration).apply {
            setLocale(locale)
            setLocales(LocaleList(locale))
            this.locale = locale
        }
        return base.createConfigurationContext(config)
    }
}
