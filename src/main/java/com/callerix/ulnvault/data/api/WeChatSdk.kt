/*
 * Registers the WeChat open SDK once, sends login auth requests, and publishes the callback
 * outcome as StateFlows that onAuthResult and onAuthError fill. The API object is built with
 * whatever wechatAppId holds at first use, so later refreshes of that id do not reach it.
 */
package com.callerix.ulnvault.data.api

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WeChatSdk {

    private var wxApi: IWXAPI? = null

    private val _authCode = MutableStateFlow<String?>(null)
    val authCode: StateFlow<String?> = _authCode.asStateFlow()

    private val _authError = MutableStateFlow<Int?>(null)
    val authError: StateFlow<Int?> = _authError.asStateFlow()

    fun init(context: Context) {
        // Only the first call creates and registers the API object; later calls do nothing.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(
                context,
                WeChatConfig.wechatAppId,
                true
            )
            wxApi?.registerApp(WeChatConfig.wechatAppId)
        }
    }

    fun sendAuthRequest(context: Context): Boolean {
        // Initialises lazily when no API object exists yet, and returns false if none could be
        // made.
        val api = wxApi ?: run {
            init(context)
            wxApi
        } ?: return false

        // When WeChat is absent, the method returns false and leaves both flows untouched.
        if (!api.isWXAppInstalled) return false

        // Clearing both flows here stops collectors from reading a code or error left over from an
        // earlier attempt.
        _authCode.value = null
        _authError.value = null

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "ulnvault_${System.currentTimeMillis()}"
        }
        return api.sendReq(req)
    }

    fun onAuthResult(code: String?) {
        // A null code is ignored, so the flow keeps its current value.
        if (code != null) {
            _authCode.value = code
        }
    }

    fun onAuthError(errCode: Int) {
        _authError.value = errCode
    }

    fun clearResults() {
        _authCode.value = null
        _authError.value = null
    }
}
