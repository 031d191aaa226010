/*
 * Top-level helpers that swap Chinese source text for English when Lang.isEnglish is set, and fill
 * %s placeholders.
 */
@file:JvmName("LangKt")

package com.callerix.ulnvault.ui.i18n

/**
 * 本地化文案查找。`zh` 为代码内源文案（即原中文硬编码）：
 * 中文模式原样返回（零开销）；英文模式查 [EnStrings.MAP]，未命中回退中文原文。
 */
fun L(zh: String): String =
    if (Lang.isEnglish) EnStrings.MAP[zh] ?: zh else zh

/**
 * 行内占位插值：[template] 含 `%s`，按出现顺序替换为 [args]。
 */
fun LF(template: String, vararg args: Any?): String {
    val base = L(template)
    if (!base.contains("%s")) return base
    // Example: "a%sb%s" with the single argument X splits into a, b and an empty string, giving
    // "aXb". Missing arguments become empty strings and extra arguments are ignored.
    val parts = base.split("%s")
    val sb = StringBuilder(parts[0])
    for (i in 1 until parts.size) {
        sb.append(args.getOrNull(i - 1)?.toString().orEmpty())
        sb.append(parts[i])
    }
    return sb.toString()
}
