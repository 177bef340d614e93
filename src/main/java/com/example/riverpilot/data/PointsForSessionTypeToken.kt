/*
 * Gson type token for List<GpsPoint>, used when reading a session's points.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.GpsPoint
import com.google.gson.reflect.TypeToken

internal class PointsForSessionTypeToken : TypeToken<List<GpsPoint>>()
