/*
 * Turns a list index into a content type by passing items[index] to the supplied function.
 */
package com.example.riverpilot.ui

/** Non-lambda content-type resolver for LazyListScope.items(). */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
