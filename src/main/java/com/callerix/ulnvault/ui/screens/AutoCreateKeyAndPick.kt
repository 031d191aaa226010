package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.i18n.L

internal suspend fun autoCreateKeyAndPick(
    context: Context, apiKeyLoading: MutableState<Boolean>, tokens: MutableState<List<Token>>,
    sessionTokenKey: String, sessionModelKey: String,
    selectedTokenId: MutableState<Long?>, apiKey: MutableState<String?>,
    models: MutableState<List<String>>, selectedModel: MutableState<String?>,
    showModelPicker: MutableState<Boolean>
) {
    // Any exception from autoCreateKey other than cancellation counts the same as a false result,
    // so the user sees the toast instead of a crash.
    val ok = try { autoCreateKey(
            apiKeyLoading, tokens, context, sessionTokenKey, sessionModelKey,
            selectedTokenId, apiKey, models, selectedModel
        ) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { false }
    // The model picker opens only after a key was created.
    if (ok) showModelPicker.value = true
    else Toast.makeText(context, L("自动创建令牌失败，请稍后重试"), Toast.LENGTH_SHORT).show()
}
