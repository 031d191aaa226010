/*
 * Runs token auto-creation when the create button is pressed, then either opens the model dropdown
 * or shows a localized failure toast. It hands every state holder and both session keys to
 * autoCreateKey and acts only on its Boolean result; cancellation is rethrown so the coroutine
 * stops normally.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.i18n.L

/**
 * 创建令牌按钮触发的自动创建逻辑
 */
suspend fun ZClawChatScreenRetryAutoCreate(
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
    // Exceptions other than cancellation become false, so a thrown error and a reported failure
    // both end in the same toast.
    val ready = try { autoCreateKey(isApiKeyLoading, tokenList, ctx, sessionTokenKey, sessionModelKey, selectedTokenId, apiKey, modelList, selectedModel) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { false }
    // Opening the dropdown only on success lets the user pick a model right after creation.
    if (ready) showModelDropdown.value = true
    else Toast.makeText(ctx, L("自动创建令牌失败，请稍后重试"), Toast.LENGTH_SHORT).show()
}
