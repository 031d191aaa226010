/*
 * Wraps a single suspend request for an old-phone code and reacts only to a phone_required
 * failure.
 */
package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.data.api.UserApi

/** 向旧手机发送验证码；若账号未绑定手机则回调 onNeedBind */
private class ChangePhoneOldCodeAction(
    private val onNeedBind: () -> Unit
) {
    suspend operator fun invoke() {
        val (ok, m) = UserApi.sendChangePhoneOldCode()
        if (!ok) {
            // Any other failure message has no effect here.
            if (m == "phone_required") onNeedBind()
        }
    }
}
