/*
 * Key function that returns null for every item and ignores its argument.
 */
package com.example.riverpilot.riverinfo.ui

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
