/*
 * Captures List<WaterSession> so Gson can parse a JSON array into that generic list type.
 */
package com.example.riverpilot.data

import com.google.gson.reflect.TypeToken

class WaterSessionListType : TypeToken<List<WaterSession>>()
