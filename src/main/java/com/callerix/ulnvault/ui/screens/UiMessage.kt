/*
 * Holds one message's role and text; the image defaults to null and streaming to false.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

internal data class UiMessage(
    val role: String,
    val content: String,
    val image: ImageBitmap? = null,
    val streaming: Boolean = false
)
