package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.i18n.L

/**
 * 自动创建令牌并弹出模型选择 — try-catch 包裹
 */
suspend fun ZClawChatScreenAutoCreate(
    isApiKeyLoading: MutableState<Boolean>,
    tokenList: MutableState<List<Token>>,
    ctx: Context,
    sessionTokenKey: String,
    sessionModelKey: String,
    selectedTokenId: MutableState<Long?>,
    apiKey: MutableState<String?>,
    modelList: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
    showModelDropdown: MutableState<Boolean>
) {
    // Any exception from autoCreateKey other than cancellation counts as failure, so the user
    // sees the toast instead of a crash.
    val created = try {
        autoCreateKey(isApiKeyLoading, tokenList, ctx, sessionTokenKey, sessionModelKey, selectedTokenId, apiKey, modelList, selectedModel)
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { false }
    // The model dropdown opens only after a successful create, leading straight to model choice.
    if (created) showModelDropdown.value = true
    else Toast.makeText(ctx, L("自动创建令牌失败，请稍后重试"), Toast.LENGTH_SHORT).show()
}
