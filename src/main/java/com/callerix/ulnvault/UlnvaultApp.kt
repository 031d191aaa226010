/*
 * Sets up the process once at start, on the main thread, and exposes the instance through
 * getInstance. Stores are initialized synchronously in a fixed order. The network fetch for the
 * app id is then started on a background scope, so it does not block startup.
 */
package com.callerix.ulnvault

import android.app.Application
import com.callerix.ulnvault.data.api.WeChatConfig
import com.callerix.ulnvault.data.billing.IapManager
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.PrivacyConsentStore
import com.callerix.ulnvault.data.store.SecureStore
import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.theme.ThemeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UlnvaultApp : Application() {

    companion object {
        private lateinit var instance: UlnvaultApp
        fun getInstance(): UlnvaultApp = instance
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the scope is never
     * cancelled.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the inits below so getInstance already works inside them;
        // reading it earlier throws UninitializedPropertyAccessException.
        instance = this
        // 初始化语言设置
        Lang.init(this)
        // 初始化安全存储（在其它 store 之前）
        SecureStore.init(this)
        // 从存储恢复持久化状态
        AuthStore.restore()
        PrivacyConsentStore.restore()
        ThemeStore.init(this)
        // 初始化 Google Play 内购
        IapManager.init(this)
        // 从服务器获取微信开放平台 AppID
        appScope.launch { WeChatConfig.refreshAppId() }
    }
}
