/*
 * Saves one finished exchange: the user's text, marked when an image is attached, then the shown
 * reply as the assistant message.
 */
package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.data.ZClawMessage
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.ui.chat.PendingChatImage
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF

internal suspend fun finishSend(attachment: PendingChatImage?, text: String, instanceId: String, sessionId: String, shown: String) {
  // With an attachment, blank text keeps only the image marker; otherwise the marker follows the
  // text on a new line.
  val s = if (attachment == null) {
    text
  } else if (text.isBlank()) {
    L("[图片]")
  } else {
    LF("%s\n[图片]", text)
  }
  ZClawApi.saveMessage(instanceId, sessionId, ZClawMessage(0, "user", s))
  ZClawApi.saveMessage(instanceId, sessionId, ZClawMessage(0, "assistant", shown))
}
