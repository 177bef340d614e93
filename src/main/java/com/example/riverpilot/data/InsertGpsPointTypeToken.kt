/*
 * Gson type token that carries the List<GpsPoint> type at runtime.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.GpsPoint
import com.google.gson.reflect.TypeToken

internal class InsertGpsPointTypeToken : TypeToken<List<GpsPoint>>()
