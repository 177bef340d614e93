/*
 * Captures the generic map type so Gson can deserialize reactions.
 */
package com.example.riverpilot.messenger.data

import com.google.gson.reflect.TypeToken

class ParseReactionsJsonType : TypeToken<Map<String, List<String>>>()
