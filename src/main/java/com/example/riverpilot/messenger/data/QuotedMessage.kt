/*
 * Joins a quoted sender and snippet to a reply body in one string, and splits it back; parse
 * returns null unless the text has that shape.
 */
package com.example.riverpilot.messenger.data

// Ответ на сообщение: маркер ⤷ + разделитель закодированы в обычный body.
data class QuotedMessage(val sender: String, val snippet: String, val body: String) {
    companion object {
        const val MARKER = "⤷ "
        private const val SEP = "\n\u2063\n"

        fun encode(sender: String, original: String, body: String): String {
            // Newlines become spaces, so SEP never occurs in the head and parse finds the real
            // boundary first; for example, "hi\nthere" becomes "hi there".
            val snip = original.replace("\n", " ").take(80)
            return "$MARKER$sender: $snip$SEP$body"
        }

        fun parse(text: String): QuotedMessage? {
            if (!text.startsWith(MARKER)) return null
            val sepIdx = text.indexOf(SEP)
            if (sepIdx < 0) return null
            val head = text.substring(MARKER.length, sepIdx)
            // The first ": " ends the sender, so colons in the snippet stay there.
            val colon = head.indexOf(": ")
            if (colon < 0) return null
            val sender = head.substring(0, colon)
            val snippet = head.substring(colon + 2)
            val body = text.substring(sepIdx + SEP.length)
            return QuotedMessage(sender, snippet, body)
        }
    }
}
