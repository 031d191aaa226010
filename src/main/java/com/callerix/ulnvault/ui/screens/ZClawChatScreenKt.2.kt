package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.ui.i18n.L
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.chat.PendingChatImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onImagePicked(
    scope: CoroutineScope,
    context: Context,
    pendingImage: MutableState<PendingChatImage?>,
    uploading: MutableState<Boolean>,
    uri: Uri?
) {
    if (uri != null) {
        scope.launch {
            uploadPickedImage(context, uri, pendingImage, uploading)
        }
    }
}

suspend fun uploadPickedImage(
    context: Context,
    uri: Uri,
    pendingImage: MutableState<PendingChatImage?>,
    uploading: MutableState<Boolean>
) {
    uploading.value = true
    val image = imagePicker(context, uri)
    if (image != null) {
        pendingImage.value = image
    } else {
        Toast.makeText(context, L("图片读取失败"), Toast.LENGTH_SHORT).show()
    }
    // Reset after both success and failure, so a failed upload also ends the uploading state.
    uploading.value = false
}

internal suspend fun configureToken(
    context: Context,
    tokenIdKey: String,
    modelKey: String,
    configuring: MutableState<Boolean>,
    selectedTokenId: MutableState<Long?>,
    apiKey: MutableState<String?>,
    models: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
    token: Token,
    persist: Boolean = true,
): Boolean {
    configuring.value = true
    val key = TokenApi.getKey(token.id) ?: ""
    // A missing or blank key returns false and leaves the current selection untouched.
    if (key.isBlank()) {
        configuring.value = false
        return false
    }
    val availableModels = TokenApi.listModels(key)
    selectedTokenId.value = token.id
    apiKey.value = key
    models.value = availableModels
    // The previous model may not exist for the new token, so the user picks again.
    selectedModel.value = null
    if (persist) {
        // The key is dropped from preferences and fetched from TokenApi each time.
        context.getSharedPreferences("zclaw_config", Context.MODE_PRIVATE).edit()
            .putLong(tokenIdKey, token.id)
            .remove(modelKey)
            .remove("api_key")
            .apply()
    }
    configuring.value = false
    // State is still updated when no models are listed, but the caller gets false.
    return availableModels.isNotEmpty()
}

internal suspend fun loadConfiguration(
    context: Context,
    tokenIdKey: String,
    modelKey: String,
    tokens: MutableState<List<Token>>,
    configuring: MutableState<Boolean>,
    selectedTokenId: MutableState<Long?>,
    apiKey: MutableState<String?>,
    models: MutableState<List<String>>,
    selectedModel: MutableState<String?>,
) {
    val preferences = context.getSharedPreferences("zclaw_config", Context.MODE_PRIVATE)
    tokens.value = TokenApi.list()

    // Without scoped keys, fall back to the legacy "token_id" / "model" entries and migrate them below.
    val hasScopedConfig = preferences.contains(tokenIdKey)
    val savedTokenId = (
        if (hasScopedConfig) preferences.getLong(tokenIdKey, -1L)
        else preferences.getLong("token_id", -1L)
    ).takeIf { it > 0L }
    val savedModel = if (hasScopedConfig) {
        preferences.getString(modelKey, null)
    } else {
        preferences.getString("model", null)
    }

    val token = tokens.value.firstOrNull { savedTokenId != null && it.id == savedTokenId }
    // persist = false keeps the stored model entry, which configureToken would otherwise remove
    // before the saved model is restored below.
    if (token != null && configureToken(
            context, tokenIdKey, modelKey, configuring, selectedTokenId, apiKey, models, selectedModel,
            token, persist = false
        )
    ) {
        savedModel?.takeIf { it in models.value }?.let { selectedModel.value = it }
        if (!hasScopedConfig) {
            val editor = preferences.edit().putLong(tokenIdKey, token.id)
            savedModel?.takeIf { it in models.value }?.let { editor.putString(modelKey, it) }
            editor.remove("api_key").apply()
        }
        return
    }

    // Any failure to restore clears the whole selection.
    selectedTokenId.value = null
    apiKey.value = null
    models.value = emptyList()
    selectedModel.value = null
}
