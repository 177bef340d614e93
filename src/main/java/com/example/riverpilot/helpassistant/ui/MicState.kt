package com.example.riverpilot.helpassistant.ui

/**
 * Stanje mikrofona:
 *  - IDLE: ne sluša
 *  - INITIALIZING: priprema se
 *  - LISTENING: sluša
 *  - STOPPING: zaustavlja se pre IDLE-a
 */
private enum class MicState { IDLE, INITIALIZING, LISTENING, STOPPING }
