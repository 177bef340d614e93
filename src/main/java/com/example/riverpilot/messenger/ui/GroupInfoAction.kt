/*
 * Click handler that forwards only the held group's id to the onGroupInfo callback.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.messenger.data.GroupInfo

internal class GroupInfoAction(
    private val onGroupInfo: (String) -> Unit,
    private val group: GroupInfo
) : () -> Unit {
    override fun invoke() {
        onGroupInfo(group.id)
    }
}
