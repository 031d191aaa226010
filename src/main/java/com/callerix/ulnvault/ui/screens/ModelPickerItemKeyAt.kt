/*
 * Turns a key function over a fixed item list into an index-to-key lookup.
 */
package com.callerix.ulnvault.ui.screens

internal class ModelPickerItemKeyAt(
    private val key: (ModelPickerItem) -> Any,
    private val items: List<ModelPickerItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
