/*
 * Carries the full List<SavedRoute> type so Gson can deserialize saved-route lists.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.SavedRoute
import com.google.gson.reflect.TypeToken

class SavedRoutesTypeToken : TypeToken<List<SavedRoute>>()
