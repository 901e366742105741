/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.rallezo.app.ui.screens

class ItemKeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
