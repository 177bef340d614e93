package com.example.riverpilot.ui

/** Non-lambda key resolver for LazyListScope.items(). */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the list being displayed.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
