/*
 * Binds the streaming state once, so each incoming chunk is handled as a plain string callback.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * 流式块回调：把收到的每个块交给 [append]。
 */
internal class SendOkChunkHandler(
    private val firstChunk: Ref.BooleanRef,
    private val messages: SnapshotStateList<Pair<String, String>>,
    private val streamIdx: Int,
    private val thinkingDelegate: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Every call passes the same Ref flag, so a change to it during one chunk carries into later
     * calls.
     */
    override fun invoke(chunk: String) {
        appendSend(firstChunk, messages, streamIdx, thinkingDelegate, chunk)
    }
}
