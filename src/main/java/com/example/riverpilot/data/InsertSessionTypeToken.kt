/*
 * Gson type token that carries the List<WaterSession> type at runtime.
 */
package com.example.riverpilot.data

import com.google.gson.reflect.TypeToken

internal class InsertSessionTypeToken : TypeToken<List<WaterSession>>()
