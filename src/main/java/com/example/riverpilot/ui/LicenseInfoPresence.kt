/*
 * Suspending predicate that is true exactly when the license info is non-null.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.LicenseInfo

val licInfoPresent: suspend (LicenseInfo?) -> Boolean = { it: LicenseInfo? -> it != null }
