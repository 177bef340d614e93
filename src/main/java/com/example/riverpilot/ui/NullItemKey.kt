package com.example.riverpilot.ui

/** Always-null item key for LazyColumn items. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Any? = null
}
