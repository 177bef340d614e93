// Stand-in for Google Play services' Task (not served here): a task that already holds its result,
// with the one listener the app registers.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    /** The result is already there, so the listener runs at once. */
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        // This runs at once on the caller's thread, while the real Task posts listeners to the
        // main thread.
        listener.onSuccess(result)
        return this
    }
}
