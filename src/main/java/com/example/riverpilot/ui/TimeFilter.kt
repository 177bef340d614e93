package com.example.riverpilot.ui

/** The period a history screen shows: everything, this month, or today. */
enum class TimeFilter { TOTAL, MONTHLY, DAILY }
