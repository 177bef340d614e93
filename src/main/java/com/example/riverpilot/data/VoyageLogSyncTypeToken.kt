/*
 * A separate TypeToken subclass that gives Gson the List<VoyageLog> element type when parsing.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.VoyageLog
import com.google.gson.reflect.TypeToken

class VoyageLogSyncTypeToken : TypeToken<List<VoyageLog>>()
