/*
 * Captures List of WaterSession as a full generic type for Gson.
 */
package com.example.riverpilot.data

import com.google.gson.reflect.TypeToken

class AllSessionsType : TypeToken<List<WaterSession>>()
