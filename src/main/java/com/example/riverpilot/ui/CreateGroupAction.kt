/*
 * Creates a group, hands the result (possibly null) to the callback, then reloads the group list.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.messenger.data.GroupInfo

suspend fun AppViewModel.createGroup(
    key: String, name: String, description: String, joinPolicy: String, onResult: (GroupInfo?) -> Unit
) {
    val info = repository.createGroup(key, name, description, joinPolicy)
    onResult(info)
    loadGroups()
}
