package com.example.riverpilot.helpassistant.ui

/**
 * Stanje mikrofona:
 *  - IDLE: ne sluša
 *  - INITIALIZING: priprema se
 *  - LISTENING: sluša
 *  - STOPPING: zaustavlja se pre IDLE-a
 */
internal enum class MicState { IDLE, INITIALIZING, LISTENING, STOPPING }
