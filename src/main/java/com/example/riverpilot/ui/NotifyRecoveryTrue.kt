package com.example.riverpilot.ui

/**
 * Javlja uspjesan oporavak identiteta.
 */
internal fun notifyRecoveryTrue(onDone: (Boolean) -> Unit) {
    // The callback always receives true here.
    onDone(true)
}
