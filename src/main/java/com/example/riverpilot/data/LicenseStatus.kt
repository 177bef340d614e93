package com.example.riverpilot.data

/** Status licence */
enum class LicenseStatus(val label: String) { UNLICENSED("Unlicensed"), ACTIVE("Active"), EXPIRED("Expired"), INVALID("Invalid") }
