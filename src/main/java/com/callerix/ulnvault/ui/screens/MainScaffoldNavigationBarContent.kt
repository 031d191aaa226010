/*
 * Renders one Material 3 navigation bar item per tab and highlights the one whose index matches
 * the shared selectedTab state. Clicking an item writes its index into that state, which
 * recomposes the bar so the chosen item shows its selected icon and theme colors. The selection
 * state is passed in and only read or written here.
 */
package com.callerix.ulnvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.theme.AppTheme

/**
 * selectedTab holds a zero-based index into tabs, and any value outside that range leaves every
 * item unselected.
 */
class MainScaffoldNavigationBarContent(
    private val tabs: List<TabItem>,
    private val theme: AppTheme,
    private val selectedTab: androidx.compose.runtime.MutableIntState
) {
    /**
     * Declared on RowScope because NavigationBarItem can only be placed inside a row scope, such
     * as a NavigationBar content lambda.
     */
    @Composable
    fun RowScope.NavigationBarContent() {
        // Selection follows list position rather than tab identity, so reordering tabs changes
        // which tab the stored index selects.
        tabs.forEachIndexed { index, tab ->
            val selected = selectedTab.intValue == index
            // With selectedTab at 1, the second item gets cPrimary for its icon and label over a
            // cSurfaceActive indicator, and all other items use cTextMuted.
            NavigationBarItem(
                selected = selected,
                // Click handler is kept across recompositions for the same tab index
                onClick = remember(index) { { selectedTab.intValue = index } },
                icon = {
                    Icon(
                        imageVector = if (selected) tab.selected else tab.unselected,
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp)
                    )
                },
                label = {
                    Text(
                        text = tab.label,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = theme.cPrimary,
                    selectedTextColor = theme.cPrimary,
                    indicatorColor = theme.cSurfaceActive,
                    unselectedIconColor = theme.cTextMuted,
                    unselectedTextColor = theme.cTextMuted
                )
            )
        }
    }
}
