/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package com.rallezo.app.ui.screens

class ItemContentTypeAtIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
