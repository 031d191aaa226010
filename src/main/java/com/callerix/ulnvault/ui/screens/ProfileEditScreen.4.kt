package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme

// Row with an optional icon, a label over a value, optional trailing text and,
// when clickable, optional action text followed by a chevron.
@Composable
private fun InfoRow(vector: ImageVector? = null,
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    actionText: String? = null,
    trailingText: String? = null
) {
    val theme = currentTheme
    // Clip comes before background and clickable so the ripple stays rounded; clickable precedes
    // padding so the padded area also takes taps.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(theme.cSurface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 16.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        if (vector != null) {
            Icon(imageVector = vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = theme.cPrimary)
            Spacer(Modifier.width(10.dp))
        }
        // Weight pushes trailing and action text to the end edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = label, color = theme.cTextMuted, fontSize = 12.sp)
            Spacer(Modifier.height(2.dp))
            Text(text = value, color = theme.cText, fontSize = 15.sp)
        }
        if (trailingText != null) {
            Text(text = trailingText, color = theme.cTextMuted, fontSize = 11.sp)
        }
        // Action text and chevron appear only when the row is clickable.
        if (actionText != null && onClick != null) {
            Text(text = actionText, color = theme.cPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, tint = theme.cTextMuted)
        }
    }
}

/** Keeps a leading "+", at most the first three digits and the last four digits, masking the rest with "****". */
fun maskPhoneDisplay(e164: String): String {
    if (e164.isEmpty()) return ""
    val d = e164.removePrefix("+")
    // Fewer than 7 digits after the "+" are returned unchanged, "+" included, so short numbers
    // show in full.
    if (d.length < 7) return e164
    val end = d.takeLast(4)
    val body = d.dropLast(4)
    // With exactly 7 digits the whole 3-digit body stays, e.g. "1234567" -> "123****4567"; longer
    // numbers such as "+8613812345678" become "+861****5678".
    val start = if (body.length > 3) body.take(3) else body
    return (if (e164.startsWith("+")) "+" else "") + start + "****" + end
}

fun maskEmailDisplay(email: String): String {
    if (email.isEmpty()) return ""
    val at = email.indexOf('@')
    // No '@' or an empty local part (at == 0) returns the input unmasked; only the first '@'
    // splits.
    if (at <= 0) return email
    val local = email.substring(0, at)
    val domain = email.substring(at)
    return local.take(1) + "***" + domain
}

/**
 * Unknown codes use the fallback, or a generic message if it is empty.
 */
fun profileErrorText(code: String, fallback: String): String =
    when (code) {
        "name_too_long" -> L("昵称最多 20 个字符")
        "same_phone" -> L("新手机号与当前绑定号码相同")
        "globe_sms_unavailable" -> L("国际/港澳台手机号短信通道暂未开通")
        "rate_limited" -> L("验证码已发送，请60秒后重试")
        "password_invalid" -> L("密码长度须为 8-20 位")
        "code_wrong" -> L("验证码错误或已过期")
        "phone_taken" -> L("该手机号已被其他账号绑定")
        "invalid_phone" -> L("手机号格式不正确")
        "phone_required" -> L("为保障账号安全，操作前需先绑定手机号")
        "ticket_invalid" -> L("身份验证已过期，请重新验证旧手机号")
        "code_invalid" -> L("验证码格式不正确，请输入 6 位数字验证码")
        "user_not_found" -> L("用户不存在")
        "avatar_invalid" -> L("头像格式不合法")
        else -> fallback.ifEmpty { L("操作失败，请稍后重试") }
    }
