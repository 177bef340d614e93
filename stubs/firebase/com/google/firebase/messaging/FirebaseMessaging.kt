// Stand-in for Firebase Cloud Messaging (not served here): it hands out this installation's
// registration token; no push message ever arrives through it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * A new token is made on every process start, while the real token persists across restarts
     * until rotated.
     */
    private val installToken = "stub-fcm-" + UUID.randomUUID()

    /** This installation's registration token, the same for the life of the process. */
    val token: Task<String> get() = Task(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
