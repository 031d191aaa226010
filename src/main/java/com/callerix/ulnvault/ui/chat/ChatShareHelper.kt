/*
 * Copies or shares a chat answer. copy puts text on the clipboard. share merges the optional
 * question with the answer, takes a title from the answer alone, asks ShareApi for a link, and
 * opens the system chooser with the title and link. Every path ends in a short toast or the
 * chooser.
 */
package com.callerix.ulnvault.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.callerix.ulnvault.data.api.ShareApi
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF

object ChatShareHelper {
    fun copy(context: Context, text: String) {
        if (text.isBlank()) {
            Toast.makeText(context, L("无可复制内容"), Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Ulnvault", text))
        Toast.makeText(context, L("已复制"), Toast.LENGTH_SHORT).show()
    }

    /**
     * With no usable question, only the trimmed answer is returned. Otherwise both go into a
     * localised template under question and answer headings.
     */
    fun buildShareContent(question: String?, answer: String): String {
        return if (question.isNullOrBlank()) {
            answer.trim()
        } else {
            LF("## 问\n\n%s\n\n## 答\n\n%s", question.trim(), answer.trim())
        }
    }

    /**
     * Uses the first non-blank line, strips one '#' then one space, and cuts anything over 40
     * characters to 40 plus an ellipsis. So "## Intro" stays "# Intro".
     */
    fun buildTitle(content: String): String {
        val t = content.lineSequence().firstOrNull { it.isNotBlank() } ?: L("Ulnvault 对话分享")
        val head = t.removePrefix("#").removePrefix(" ").trim()
        return if (head.length > 40) head.take(40) + "…" else head.ifBlank { L("Ulnvault 对话分享") }
    }

    suspend fun share(context: Context, question: String?, answer: String, onState: (Boolean) -> Unit) {
        if (answer.isBlank()) {
            Toast.makeText(context, L("无可分享内容"), Toast.LENGTH_SHORT).show()
            return
        }
        // The blank-answer return comes before this call, so the finally block's onState(false)
        // only ever follows onState(true), including after the missing-link return.
        onState(true)
        try {
            val content = buildShareContent(question, answer)
            val title = buildTitle(answer)
            val (shareUrl, err) = ShareApi.createShare(title, content)
            if (shareUrl.isNullOrBlank()) {
                Toast.makeText(context, err.orEmpty().ifBlank { L("分享创建失败") }, Toast.LENGTH_SHORT).show()
                return
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, "$title\n$shareUrl")
            }
            context.startActivity(Intent.createChooser(send, L("分享对话")))
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: L("分享失败"), Toast.LENGTH_SHORT).show()
        } finally {
            onState(false)
        }
    }
}
