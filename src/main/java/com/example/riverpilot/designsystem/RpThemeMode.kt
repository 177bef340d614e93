package com.example.riverpilot.designsystem

/** Which palette the River Pilot design system should use. */
enum class RpThemeMode {
    /** Sunlit, light surfaces. */
    DAY,

    /** Low-light twilight palette. */
    DUSK,

    /** Night palette. */
    NIGHT,

    /** Pick [DAY], [DUSK] or [NIGHT] from the wall clock at composition time. */
    AUTO
}
