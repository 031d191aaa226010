package com.callerix.ulnvault.ui.screens

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Maps a lazy-list index to the caller's key. An index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
