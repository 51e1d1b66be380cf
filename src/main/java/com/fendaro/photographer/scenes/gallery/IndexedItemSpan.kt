package com.fendaro.photographer.scenes.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * LazyGrid span lambda that maps an index to the appropriate GridItemSpan using the provided items
 * list.
 */
class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // items must match the grid's item count; an index past its end throws
        // IndexOutOfBoundsException.
        return span.invoke(scope, index, items[index])
    }
}
