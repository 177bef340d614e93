/*
 * Reports a failed identity recovery by passing false to the callback.
 */
package com.example.riverpilot.ui

internal fun notifyRecoveryFalse(onDone: (Boolean) -> Unit) {
    onDone(false)
}
