/*
 * Holds one chat image both as a bitmap and as a data-URL string.
 */
package com.callerix.ulnvault.ui.chat

import android.graphics.Bitmap

data class PendingChatImage(
    val bitmap: Bitmap,
    val dataUrl: String,
)
