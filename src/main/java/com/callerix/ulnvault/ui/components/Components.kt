/*
 * Small themed building blocks shared by screens: a page title, primary and secondary buttons, a
 * status pill, a full-screen spinner, an empty-state message and a bordered card. Each reads
 * currentTheme during composition, so it follows the active theme without taking colors as
 * parameters. Both buttons share a 48dp height and 12dp corners, so they line up side by side.
 */
package com.callerix.ulnvault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.theme.currentTheme

@Composable
fun PageHeader(title: String) {
    Text(title, color = currentTheme.cText, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 8.dp))
}

/** 主按钮；loading 时显示进度圈并不可点。 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val t = currentTheme
    Button(
        onClick = onClick, enabled = enabled && !loading, modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = t.cPrimary, contentColor = Color.White,
            disabledContainerColor = t.cSurfaceActive, disabledContentColor = t.cTextMuted),
    ) {
        // The spinner replaces the label while loading and is drawn in the muted color that
        // matches the disabled state.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = t.cTextMuted, strokeWidth = 2.dp)
        else Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val t = currentTheme
    OutlinedButton(
        onClick = onClick, enabled = enabled, modifier = modifier.height(48.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = t.cPrimary, disabledContentColor = t.cTextMuted),
    ) { Text(text, fontSize = 15.sp) }
}

@Composable
fun StatusBadge(label: String, color: Color) {
    // The background is the same color at 12% alpha, so one color argument sets both the text and
    // its tint.
    Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 2.dp))
}

@Composable
fun LoadingView() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = currentTheme.cPrimary)
    }
}

@Composable
fun EmptyState(title: String, subtitle: String) {
    val t = currentTheme
    // The column fills only the width, so the 80dp top padding places the message near the top
    // rather than in the center.
    Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = t.cTextSecondary, fontSize = 15.sp)
        Text(subtitle, color = t.cTextMuted, fontSize = 12.sp)
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val t = currentTheme
    // clip comes before background and border so the fill and the outline both follow the 14dp
    // corners. padding comes last so content stays inside the border.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(t.cSurface)
            .border(1.dp, t.cBorder, RoundedCornerShape(14.dp)).padding(16.dp),
        content = content,
    )
}
