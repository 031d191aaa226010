/*
 * Renders chat text as markdown in a non-interactive Android TextView hosted in Compose, falling
 * back to a plain Compose Text when parsing throws. MarkdownText parses through a Markwon instance
 * cached per ARGB colour. It scans the source for a header row followed by a separator row and
 * gives messages with tables the full available width. A remembered MutableState carries the
 * current long-press callback into the view, which the factory builds only once. After every
 * update the movement method is cleared so touches pass through.
 */
package com.callerix.ulnvault.ui.chat

import android.text.Spanned
import io.noties.markwon.Markwon
import io.noties.markwon.ext.tables.TablePlugin
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Renderizado markdown en el chat. Los mensajes con tablas se muestran a ancho
 * completo; si el renderizado falla se muestra el texto plano.
 */

/** Markwon (core + tables) for the chat bubbles, one per text colour. */
object ChatMarkdown {
    /**
     * Keyed by ARGB so each text colour gets a Markwon whose table borders use that colour;
     * entries are never removed.
     */
    private val instances = mutableMapOf<Int, Markwon>()

    /**
     * Locks the map because getOrPut is not atomic; applicationContext keeps the cached instance
     * from holding an Activity.
     */
    fun markwon(context: android.content.Context, argb: Int): Markwon = synchronized(instances) {
        instances.getOrPut(argb) {
            Markwon.builder(context.applicationContext)
                .usePlugin(TablePlugin.create { it.tableBorderColor(argb).tableCellPadding(8) })
                .build()
        }
    }

    fun render(context: android.content.Context, text: String, argb: Int): Spanned = markwon(context, argb).toMarkdown(text)
}

/**
 * Matches separator rows like "|---|:--:|": only pipes, colons, dashes and whitespace, with at
 * least two dashes in a row.
 */
private val TABLE_SEPARATOR = Regex("^\\|?[\\s:|-]*-{2,}[\\s:|-]*$")

private fun containsTable(md: String): Boolean {
    val lines = md.lines()
    // Pairs each line with the next, so the last line is only ever a separator; "a|b" then "--|--"
    // gives true, while "a|b" then "---" gives false because the separator has no pipe.
    for (i in 0 until lines.size - 1) {
        val row = lines[i].trim()
        val separator = lines[i + 1].trim()
        if (row.contains("|") &&
            separator.contains("|") &&
            TABLE_SEPARATOR.matches(separator)
        ) {
            return true
        }
    }
    return false
}

private fun newMarkdownTextView(
    ctx: android.content.Context,
    argb: Int,
    longPressRef: MutableState<(() -> Unit)?>?
): TextView = TextView(ctx).apply {
    // Sin MovementMethod ni selección: el TextView no intercepta los toques.
    movementMethod = null
    setTextColor(argb)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    // Adds 4dp of extra spacing converted to pixels, keeping the multiplier at 1.
    setLineSpacing(4f * ctx.resources.displayMetrics.density, 1f)
    highlightColor = android.graphics.Color.TRANSPARENT
    isFocusable = false
    isClickable = false
    isLongClickable = false
    setTextIsSelectable(false)
    if (longPressRef != null) {
        // Consumes the long click only when a callback is present; returning false leaves it
        // unhandled.
        setOnLongClickListener {
            val cb = longPressRef.value
            if (cb != null) {
                cb()
                true
            } else {
                false
            }
        }
    }
}

@Composable
fun MarkdownText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    /** Si se pasa, una pulsación larga en la burbuja invoca este callback. */
    onLongPress: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val argb = color.toArgb()
    // Parses once per text and colour; any exception becomes null and selects the plain-text
    // fallback below.
    val spanned = remember(text, argb) {
        runCatching { ChatMarkdown.render(context, text, argb) }.getOrNull()
    }
    if (spanned == null) {
        Text(text, modifier = modifier, color = color, fontSize = 14.sp)
        return
    }

    val markwon = remember(argb) { ChatMarkdown.markwon(context, argb) }
    val hasTable = remember(text) { containsTable(text) }
    val longPressRef = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Reassigned on every recomposition so the listener set in factory always calls the latest
    // onLongPress.
    longPressRef.value = onLongPress

    if (hasTable) {
        // The measured maxWidth becomes an exact width so table columns spread across the whole
        // row instead of wrapping content.
        BoxWithConstraints(modifier.fillMaxWidth()) {
            val width = maxWidth
            AndroidView(
                factory = { ctx -> newMarkdownTextView(ctx, argb, longPressRef) },
                update = { tv ->
                    tv.setTextColor(argb)
                    markwon.setParsedMarkdown(tv, spanned)
                    clearMarkwonMovementMethod(tv)
                },
                modifier = Modifier
                    .width(width)
                    .wrapContentHeight()
            )
        }
    } else {
        AndroidView(
            factory = { ctx -> newMarkdownTextView(ctx, argb, longPressRef) },
            update = { tv ->
                tv.setTextColor(argb)
                markwon.setParsedMarkdown(tv, spanned)
                clearMarkwonMovementMethod(tv)
            },
            modifier = modifier
        )
    }
}

/** Quita el MovementMethod que pueda quedar tras aplicar el markdown, para que el TextView no intercepte las pulsaciones. */
private fun clearMarkwonMovementMethod(tv: TextView) {
    // Runs after setParsedMarkdown because applying markdown may install a movement method that
    // would capture touches.
    if (tv.movementMethod != null) {
        tv.movementMethod = null
    }
}
