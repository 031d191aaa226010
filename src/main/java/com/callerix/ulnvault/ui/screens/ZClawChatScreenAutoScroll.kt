package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Auto-scroll to latest message.
 *
 * @param messages Conversation history
 * @param listState LazyList scroll state
 */
suspend fun ZClawChatScreenAutoScroll(
    messages: SnapshotStateList<Pair<String, String>>,
    listState: LazyListState
) {
    // Guard needed: with no messages, size - 1 is -1, which is not a valid item index.
    if (messages.isNotEmpty()) {
        listState.animateScrollToItem(messages.size - 1)
    }
}
