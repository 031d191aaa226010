package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.callerix.ulnvault.data.ServerStatus
import com.callerix.ulnvault.ui.components.CountryCode
import com.callerix.ulnvault.ui.theme.currentTheme

// Small state setters used by the login form, and a round OAuth button chip.

private fun setLoginCountry31(state: MutableState<CountryCode>, code: CountryCode) {
    state.value = code
}

private fun setLoginText4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLoginText7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLoginText10(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Internal, unlike the other setters, so code elsewhere in the module can call it.
 */
internal fun setLoginText47(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStyledFieldFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
private fun OAuthChip(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val t = currentTheme
    // The 52dp box with a centred 28dp icon leaves a 12dp margin on each side, and the whole box
    // is the touch target.
    Box(
        modifier = Modifier
            .size(52.dp)
            .background(t.cSurface, RoundedCornerShape(14.dp))
            .semantics { role = Role.Button }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // clickable merges child semantics, so this description becomes the label of the button
        // node; the role comes from the box because clickable is given none here.
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(28.dp),
        )
    }
}

private fun setLoginText13(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLoginText16(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLoginText19(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLoginText22(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLoginText25(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * intValue stores a primitive Int, so updates avoid boxing.
 */
private fun setLoginInt28(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setLoginText37(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when the flag changes.
 */
private fun readLoginFlag38(state: State<Boolean>): Boolean {
    return state.value
}

private fun setLoginServerStatus41(state: MutableState<ServerStatus>, s: ServerStatus) {
    state.value = s
}

private fun setLoginInt44(state: MutableIntState, i: Int) {
    state.intValue = i
}
