/*
 * Pairs a tab label with the icons for its selected and unselected states.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val label: String, val selected: ImageVector, val unselected: ImageVector)
