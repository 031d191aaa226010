/*
 * Two sealed row kinds: a group header with a count, and a model entry.
 */
package com.callerix.ulnvault.ui.screens

sealed class ModelPickerItem {
    data class Header(val group: String, val count: Int) : ModelPickerItem()
    data class Model(val id: String, val shortName: String) : ModelPickerItem()
}
