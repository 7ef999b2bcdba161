/*
 * Wraps a selection callback and one channel as a no-argument function that passes that channel on
 * each call.
 */
package tv.own.owntv.features.shell.components

import tv.own.owntv.core.database.entity.ChannelEntity

/** Click action of one startup-channel row: selects its channel. */
private class ChannelSelectAction(
    private val onSelect: (ChannelEntity) -> Unit,
    private val channel: ChannelEntity,
) : () -> Unit {
    override fun invoke() = onSelect(channel)
}
