/*
 * Captures List of FavoriteLocation as a full generic type for Gson.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.FavoriteLocation
import com.google.gson.reflect.TypeToken

class FavoriteLocationsFlowType : TypeToken<List<FavoriteLocation>>()
