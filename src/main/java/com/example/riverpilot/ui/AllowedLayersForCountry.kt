/*
 * Returns the set stored under the upper-cased code, so map keys must be upper-case to match; an
 * unknown code gives null.
 */
package com.example.riverpilot.ui

internal class AllowedLayersForCountry {
        operator fun invoke(byCountry: Map<String, Set<String>>, code: String) = byCountry[code.uppercase()]
    }
