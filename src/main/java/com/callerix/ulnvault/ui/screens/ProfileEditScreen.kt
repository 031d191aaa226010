package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Predefined avatar presets: gradient colors paired with an emoji. */
val PRESET_AVATARS: List<Pair<List<Color>, String>> = listOf(
    listOf(Color(0xFFFF9A56), Color(0xFFFF6B6B)) to "🦊",
    listOf(Color(0xFF56CCF2), Color(0xFF2F80ED)) to "🐳",
    listOf(Color(0xFFA8E063), Color(0xFF56AB2F)) to "🌿",
    listOf(Color(0xFFC471ED), Color(0xFFF64F59)) to "🦄",
    listOf(Color(0xFFF7971E), Color(0xFFFFD200)) to "🌻",
    listOf(Color(0xFF667EEA), Color(0xFF764BA2)) to "🔮",
    listOf(Color(0xFF43E97B), Color(0xFF38F9D7)) to "🍀",
    listOf(Color(0xFFFA709A), Color(0xFFFEE140)) to "🌸",
    listOf(Color(0xFF30CFD0), Color(0xFF330867)) to "🌌",
    listOf(Color(0xFFFF512F), Color(0xFFDD2476)) to "🔥",
    listOf(Color(0xFF4FACFE), Color(0xFF00F2FE)) to "❄️",
    listOf(Color(0xFF434343), Color(0xFF000000)) to "🌑",
)

/** Renders a preset avatar circle from a "preset:N" reference string. */
@Composable
fun PresetAvatar(avatarUrl: String?, size: Int, modifier: Modifier = Modifier) {
    // removePrefix leaves a string without "preset:" unchanged, so a bare "3" also resolves to
    // preset 3. Negative numbers parse too and are rejected by the range check below.
    val index = avatarUrl?.removePrefix("preset:")?.toIntOrNull()
    // Null, non-numeric or out-of-range references draw nothing at all, not even an empty circle.
    if (index == null || index !in PRESET_AVATARS.indices) return
    // Index is already bounds-checked, so this lookup cannot throw.
    val (colors, emoji) = PRESET_AVATARS[index]
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center,
    ) {
        // The emoji is half the circle's diameter. For example, size 48 gives a 48dp circle with
        // 24sp text.
        Text(emoji, fontSize = (size * 0.5f).sp)
    }
}

/** Returns the preset index of a "preset:N" reference, or null when it names no preset. */
fun presetIndexOf(avatarUrl: String?): Int? =
    avatarUrl?.removePrefix("preset:")?.toIntOrNull()
        ?.takeIf { it in PRESET_AVATARS.indices }
