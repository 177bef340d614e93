// Stand-in for Firebase's RemoteMessage (not served here): the data map and the optional
// notification part of a push message.
package com.google.firebase.messaging

/**
 * This one is built from a map, while the real class is built from a Bundle.
 */
class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
