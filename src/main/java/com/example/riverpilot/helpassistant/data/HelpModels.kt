/*
 * Treats a message as the user's own only when its role is exactly "user".
 */
package com.example.riverpilot.helpassistant.data

fun HelpMessage.isUser(): Boolean = role == "user"
