/*
 * Fetches the model list for a manually entered key and writes it into the caller's Compose state,
 * clearing any earlier token and model choice. The picker opens only when the returned list is
 * non-empty; otherwise a short toast is shown instead.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.i18n.L

internal suspend fun loadModels(
    manualKey: String,
    context: Context,
    apiKeyLoading: MutableState<Boolean>,
    apiKey: MutableState<String?>,
    selectedTokenId: MutableState<Long?>,
    models: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
    showModelPicker: MutableState<Boolean>
) {
    // Raised before the suspending fetch and lowered only after the results are stored.
    apiKeyLoading.value = true
    val list = TokenApi.listModels(manualKey)
    apiKey.value = manualKey
    selectedTokenId.value = null
    models.value = list
    selectedModel.value = null
    selectedTokenId.value = null
    apiKeyLoading.value = false
    if (list.isNotEmpty()) showModelPicker.value = true
    else Toast.makeText(context, L("该 Key 无效或没有可用模型"), Toast.LENGTH_SHORT).show()
}
