package com.example.riverpilot.data

// ── Motor konfiguracija — samo 5 pragova ─────────────────────────────────────
object MotorConfig {
    /**
     * Speeds below this are treated as idle or engine off.
     */
    const val IDLE_LIMIT          = 1.5f   // kn — ispod = motor ugasen/IDLE
    const val SPEED_1_TARGET      = 10f    // kn — nizak
    const val SPEED_2_TARGET      = 18f    // kn — sporo planingiranje
    const val SPEED_3_TARGET      = 25f    // kn — mid
    const val SPEED_4_TARGET      = 31f    // kn — 3/4
    const val SPEED_5_TARGET      = 40f    // kn — max
    /**
     * Plus/minus band around each target; 31 kn counts as on SPEED_4_TARGET from 29 to 33 kn.
     */
    const val TOLERANCE           = 2f     // kn — plus/minus zona
}
