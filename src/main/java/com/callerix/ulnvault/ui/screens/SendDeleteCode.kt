package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.ui.i18n.L

private suspend fun sendDeleteCode(
    sendingCode: MutableState<Boolean>,
    maskedPhone: MutableState<String>,
    codeCountdown: MutableState<Int>,
    deleteStep: MutableState<Int>,
    context: Context,
    deleteErr: MutableState<String>,
    showDelete: MutableState<Boolean>,
) {
    // detail holds the masked phone on success, otherwise the server's error text
    val (ok, reason, detail) = UserApi.sendDeleteAccountCode()
    // Cleared first, so sending ends whichever way the request goes.
    sendingCode.value = false
    if (ok) {
        maskedPhone.value = detail
        // Sixty seconds, matching the wait named in the rate-limited message.
        codeCountdown.value = 60
        deleteStep.value = 2
        Toast.makeText(context, L("验证码已发送"), Toast.LENGTH_SHORT).show()
    } else {
        // Unknown reasons show the server's text, or a generic message when that is empty.
        val msg = when (reason) {
            "rate_limited" -> L("验证码已发送，请60秒后重试")
            "globe_sms_unavailable" -> L("国际/港澳台手机号短信通道暂未开通")
            "phone_required" -> L("为保障账号安全，注销前需先绑定手机号")
            "cannot_delete_root" -> L("管理员账号不可注销")
            else -> detail.ifEmpty { L("验证码发送失败") }
        }
        deleteErr.value = msg
        // Without a bound phone, the delete dialog closes and phone binding is flagged as required
        // instead.
        if (reason == "phone_required") {
            AuthStore.setNeedPhone(true)
            showDelete.value = false
        }
    }
}
