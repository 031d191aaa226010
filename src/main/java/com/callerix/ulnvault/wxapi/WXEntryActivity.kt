/*
 * Relays WeChat's sign-in answer to WeChatSdk. When the SDK starts this activity, onCreate hands
 * the intent to the SDK, which dispatches it to onReq or onResp, and then the activity closes
 * without showing anything. Only SendAuth responses are forwarded: success passes the auth code to
 * onAuthResult, and any other errCode goes to onAuthError.
 */
package com.callerix.ulnvault.wxapi

import android.app.Activity
import android.os.Bundle
import com.callerix.ulnvault.data.api.WeChatConfig
import com.callerix.ulnvault.data.api.WeChatSdk
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** WeChat's callback: started by WeChat with its answer to the sign-in request, handed on to [WeChatSdk]. */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API is created fresh on every launch with the configured app id; true is the SDK's
        // signature-check flag.
        WXAPIFactory.createWXAPI(this, WeChatConfig.wechatAppId, true).handleIntent(intent, this)
        // The activity has no UI of its own and exists only to pass the result on, so it closes at
        // once.
        finish()
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        // Other response types, such as share results, are ignored.
        if (resp !is SendAuth.Resp) return
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) WeChatSdk.onAuthResult(resp.code) else WeChatSdk.onAuthError(resp.errCode)
    }
}
