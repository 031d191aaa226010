/*
 * Refreshes the profile-edit screen by passing its user and loading states to refreshProfile.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.UserSelf

internal suspend fun refreshProfileEdit(user: MutableState<UserSelf?>, loading: MutableState<Boolean>) {
    refreshProfile(user, loading)
}
