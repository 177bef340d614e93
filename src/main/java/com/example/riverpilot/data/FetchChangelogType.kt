/*
 * Captures List of ChangelogEntry as a full generic type for Gson.
 */
package com.example.riverpilot.data

import com.google.gson.reflect.TypeToken

class FetchChangelogType : TypeToken<List<ChangelogEntry>>()
