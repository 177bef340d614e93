package com.example.riverpilot.ui

/**
 * Salje pohranjene poruke na cekanju kad se mreza vrati.
 * Ako postoji licenca, sinkronizira i izvjestaje na cekanju.
 */
internal suspend fun AppViewModel.onNetworkCapabilitiesChanged() {
    repository.syncPendingMessages()
    // RI: sinkronizuj pending izvjestaje ako imamo licencu
    val key = _licenseInfo.value?.key
    // Reports sync only while license info is held; queued messages sync either way.
    if (key != null) riRepository.syncPendingReports(key)
}
