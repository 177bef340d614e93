/*
 * Locks the activity to portrait when the setting reads "portrait"; any other value leaves
 * orientation unspecified for the system.
 */
package com.example.riverpilot

import android.content.pm.ActivityInfo

import androidx.compose.runtime.State

fun applyOrientationLock(activity: MainActivity, orientationLock: State<String>) {
    activity.requestedOrientation = if (orientationLock.value == "portrait") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}
