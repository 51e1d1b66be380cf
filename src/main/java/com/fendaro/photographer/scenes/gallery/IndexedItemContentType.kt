package com.fendaro.photographer.scenes.gallery

/**
 * LazyGrid content type lambda; every item index resolves to a null content type.
 */
class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still indexes items, so an out-of-range index throws.
        return items[index]?.let { null }
    }
}
