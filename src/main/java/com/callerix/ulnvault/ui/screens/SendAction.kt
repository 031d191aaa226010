/*
 * Bundles the chat screen's send state into a no-argument function object that can be passed
 * anywhere a () -> Unit callback is expected. Each invocation forwards every captured field, by
 * name, to the top-level send function.
 */
package com.callerix.ulnvault.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap

import com.callerix.ulnvault.ui.chat.PendingChatImage

import kotlinx.coroutines.CoroutineScope

/**
 * Fields hold the MutableState and list objects themselves, not snapshots of their values, so each
 * call works on the input, image and selections as they are at that moment.
 */
internal class SendAction(
    private val messages: SnapshotStateList<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val pendingImage: MutableState<PendingChatImage?>,
    private val sending: MutableState<Boolean>,
    private val toolStatus: MutableState<String>,
    private val thinking: MutableState<Boolean>,
    private val thinkingBuf: MutableState<String>,
    private val messageImages: MutableMap<Int, ImageBitmap>,
    private val context: Context,
    private val instanceId: String,
    private val sessionId: String,
    private val apiKey: MutableState<String?>,
    private val selectedModel: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep parameters of the same type, such as instanceId and sessionId, from
        // being swapped unnoticed.
        send(
            messages = messages, scope = scope, input = input,
            pendingImage = pendingImage, sending = sending,
            toolStatus = toolStatus, thinking = thinking, thinkingBuf = thinkingBuf,
            messageImages = messageImages, context = context,
            instanceId = instanceId, sessionId = sessionId,
            apiKey = apiKey, selectedModel = selectedModel
        )
    }
}
