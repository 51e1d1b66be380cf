package com.fendaro.photographer.scenes.gallery

/**
 * LazyGrid keys lambda that resolves the key for a specific index using the provided items list.
 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException if index is outside items.
        return key.invoke(index, items[index])
    }
}
