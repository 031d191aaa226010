/*
 * A serializable plan record with a default for every field, plus computed labels chosen by the
 * current language.
 */
package com.callerix.ulnvault.data

import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val id: Long = 0,
    val title: String = "",
    val subtitle: String? = null,
    val title_en: String? = null,
    val subtitle_en: String? = null,
    val price_amount: Double = 0.0,
    val currency: String = "",
    val duration_unit: String = "",
    val duration_value: Int = 0,
    val total_amount: Double = 0.0,
    val features: String? = null,
    val max_purchase_per_user: Int = 0,
    val quota_reset_period: String = "never"
) {
    /**
     * English text is used only when Lang.isEnglish is true and the English field is neither null
     * nor empty; otherwise the base title is returned.
     */
    val titleL10n: String get() = if (Lang.isEnglish && !title_en.isNullOrEmpty()) title_en else title
    val subtitleL10n: String? get() = if (Lang.isEnglish && !subtitle_en.isNullOrEmpty()) subtitle_en else subtitle
    /**
     * Any unlisted value, including the default "never", gets the non-resetting label.
     */
    val resetPeriodL10n: String get() = when (quota_reset_period) {
        "daily" -> L("每日重置")
        "weekly" -> L("每周重置")
        "monthly" -> L("每月重置")
        "custom" -> L("按自定义周期重置")
        else -> L("有效期内不重置")
    }
}
