package com.example.riverpilot.ui

/**
 * Poziva repository.kickGroupMember(key, groupId, memberKey) i vraca rezultat kroz callback.
 */
internal suspend fun AppViewModel.runKickMember(
    key: String,
    groupId: String,
    memberKey: String,
    onResult: (success: Boolean) -> Unit
) {
    // The callback gets only the repository's boolean; any other detail about why it failed is not
    // passed on.
    val success = repository.kickGroupMember(key, groupId, memberKey)
    onResult(success)
}
