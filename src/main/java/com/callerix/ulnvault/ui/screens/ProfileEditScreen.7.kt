package com.callerix.ulnvault.ui.screens

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.api.UserApi
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChangeEmailDialog(
    currentEmail: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    val theme = currentTheme
    val scope = rememberCoroutineScope()

    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var countdown by remember { mutableIntStateOf(0) }

    fun validEmail(s: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(s).matches()

    fun sendCode() {
        // This repeats the button's enabled rule, so a send can't start while a request is in
        // flight or during the cooldown.
        if (busy || countdown > 0) return
        val addr = email.trim()
        // The address is trimmed before the full-pattern match. An invalid address shows an error
        // and sends no request.
        if (!validEmail(addr)) { err = L("请输入正确的邮箱地址"); return }
        busy = true; err = null
        scope.launch {
            val r = UserApi.sendEmailVerifyCode(addr)
            val ok = r.first
            val msg = r.third
            // busy is cleared on both outcomes, which re-enables the send button and the ways to
            // dismiss the dialog.
            busy = false
            // A successful send starts the 60-second resend cooldown. On failure, an empty message
            // falls back to the localized text.
            if (ok) countdown = 60 else err = msg.ifEmpty { L("验证码发送失败") }
        }
    }

    // 倒计时 ticker
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement cancels and relaunches it. Each run
        // still waits one second before decrementing, so 60 reaches 0 after about 60 seconds, and
        // at 0 the loop never runs.
        while (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // Outside taps and back presses are ignored while a request is running.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = theme.cSurface,
        title = { Text(L("更改邮箱"), color = theme.cText) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The current-email line is hidden when the address is blank.
                if (currentEmail.isNotBlank()) {
                    Text("当前邮箱: $currentEmail", color = theme.cMuted, fontSize = 12.sp)
                }
                if (err != null) {
                    Text(err ?: "", color = theme.cDanger, fontSize = 12.sp)
                }
                // 新邮箱
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(L("新邮箱"), color = theme.cMuted, fontSize = 12.sp)
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        singleLine = true,
                        placeholder = { Text(L("请输入新邮箱地址"), color = theme.cMuted) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    )
                }
                // 验证码
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(L("验证码"), color = theme.cMuted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            singleLine = true,
                            placeholder = { Text(L("请输入验证码"), color = theme.cMuted) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f).height(56.dp),
                        )
                        Button(
                            onClick = { sendCode() },
                            enabled = !busy && countdown == 0 && email.isNotBlank(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = theme.cPrimary, contentColor = theme.cOnPrimary),
                        ) {
                            // During the cooldown the label shows the seconds left, for example
                            // 42s.
                            Text(
                                if (countdown > 0) "重发(${countdown}s)" else L("发送"),
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
    )
}
