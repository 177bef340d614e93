/*
 * Two navigation modes, FREE and ROUTE; Voyage defaults to FREE.
 */
package com.example.riverpilot.navigation.data

enum class NavigationMode { FREE, ROUTE }
