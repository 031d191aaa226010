package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.R
import com.callerix.ulnvault.ui.theme.currentTheme

// Third-party login handlers: the login only starts once the agreement check passes.
private fun loginWithGithub(onLogin: (String) -> Unit, isAgreed: MutableState<Boolean>, pendingThirdParty: MutableState<String?>) =
    if (requireAgreement(isAgreed, pendingThirdParty)) Unit else onLogin("github")

/**
 * A true result from requireAgreement means the login is held back; onLogin runs only when it
 * returns false. The same rule applies to each provider below.
 */
private fun loginWithWechat(onLogin: (String) -> Unit, isAgreed: MutableState<Boolean>, pendingThirdParty: MutableState<String?>) =
    if (requireAgreement(isAgreed, pendingThirdParty)) Unit else onLogin("wechat")

private fun loginWithHuawei(onLogin: (String) -> Unit, isAgreed: MutableState<Boolean>, pendingThirdParty: MutableState<String?>) =
    if (requireAgreement(isAgreed, pendingThirdParty)) Unit else onLogin("huawei")

// Labelled text field; password fields get a visibility toggle.
@Composable
private fun StyledField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false
) {
    val t = currentTheme
    // Visibility is kept per field instance and starts hidden whenever the field enters
    // composition. The parent cannot read or reset it.
    var passwordVisible by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The label is a separate Text above the field rather than the field's own label, so it
        // never floats into the outline.
        Text(
            text = label,
            color = t.cTextSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        // The password mask only changes what is drawn. onValueChange still receives the raw text,
        // and the mask lifts only while isPassword and passwordVisible are both true.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium, color = t.cTextMuted) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            isError = isError,
            visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = t.cText,
                unfocusedTextColor = t.cText,
                focusedContainerColor = t.cInputBg,
                unfocusedContainerColor = t.cInputBg,
                focusedBorderColor = t.cPrimary,
                unfocusedBorderColor = t.cBorder,
                cursorColor = t.cPrimary,
            ),
            trailingIcon = if (isPassword) {
                {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The icon shows the current state (open eye while visible), while the
                        // content description names what a tap will do, the opposite state.
                        val resId = if (passwordVisible) R.drawable.eye_open_24dp else R.drawable.eye_closed_24dp
                        Icon(
                            painter = painterResource(id = resId),
                            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                            tint = t.cTextSecondary
                        )
                    }
                }
            } else null,
        )
    }
}
