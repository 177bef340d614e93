/*
 * Same forwarding as OpenGroupAction: invoking it passes the held group's id and name to
 * onOpenGroup.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.messenger.data.GroupInfo

internal class OpenGroupItemAction(
    private val onOpenGroup: (String, String) -> Unit,
    private val group: GroupInfo
) : () -> Unit {
    override fun invoke() {
        onOpenGroup(group.id, group.name)
    }
}
