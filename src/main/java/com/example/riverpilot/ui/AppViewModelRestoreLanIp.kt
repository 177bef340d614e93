/*
 * Reads the first LAN IP emitted by the repository's flow and writes it back through saveIp.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.first

internal class AppViewModelRestoreLanIp(
    private val model: AppViewModel
) {
    suspend fun run() {
        val saved = model.repository.lanIpFlow.first()
        model.repository.saveIp(saved)
    }
}
