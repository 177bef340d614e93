/*
 * Click handler that opens the held group by passing its id and name to onOpenGroup.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.messenger.data.GroupInfo

internal class OpenGroupAction(
    private val onOpenGroup: (String, String) -> Unit,
    private val group: GroupInfo
) : () -> Unit {
    override fun invoke() {
        onOpenGroup(group.id, group.name)
    }
}
