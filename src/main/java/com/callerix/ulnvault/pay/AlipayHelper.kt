/*
 * Runs an Alipay app payment for a server-signed order string on the IO dispatcher and returns the
 * SDK's result map.
 */
package com.callerix.ulnvault.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 支付宝 App 支付：用服务端签好的订单串调起支付宝 SDK，返回其结果（resultStatus / result / memo）。 */
object AlipayHelper {
    suspend fun pay(activity: Activity, orderStr: String): Map<String, String> = withContext(Dispatchers.IO) {
        // payV2 blocks until Alipay answers, so it runs off the main thread.
        PayTask(activity).payV2(orderStr, true)
    }
}
