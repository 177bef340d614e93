/*
 * Gson type token for List<SavedRoute>, used when pulling backed-up routes.
 */
package com.example.riverpilot.data

import com.example.riverpilot.navigation.data.SavedRoute
import com.google.gson.reflect.TypeToken

internal class PullBackupRoutesTypeToken : TypeToken<List<SavedRoute>>()
