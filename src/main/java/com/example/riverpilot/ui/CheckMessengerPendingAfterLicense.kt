/*
 * Delegates directly to checkMessengerPending and adds no logic of its own.
 */
package com.example.riverpilot.ui

suspend fun AppViewModel.checkMessengerPendingAfterLicense() {
    checkMessengerPending()
}
