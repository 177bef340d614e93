package com.example.riverpilot.ui

/** When [allowed] is null there is no restriction and [enabled] is returned as is; otherwise only enabled layers that are also allowed. */
internal fun AppViewModel.effectiveIencLayers(
    enabled: Set<String>,
    allowed: Set<String>?
): Set<String> {
    if (allowed == null) return enabled
    // For example, enabled {A,B} and allowed {B,C} give {B}. An empty allowed set gives nothing.
    return enabled intersect allowed
}
