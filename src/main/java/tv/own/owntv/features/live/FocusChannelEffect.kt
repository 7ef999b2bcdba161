/*
 * Suspending routine that restores focus in the live channel list once a scroll index is known,
 * and keeps the preview and the per-category memory in step with the focused channel.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.paging.compose.LazyPagingItems
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey

/**
 * Scrolls the channel list to [idx] and waits one frame. Without a [target]
 * it then focuses the first item. Otherwise it looks up the target channel in
 * the loaded items, reports it to the preview when enabled, remembers it for
 * the selected category when enabled, and after another frame focuses the
 * row at [idx].
 */
internal suspend fun focusChannelEffect(
    target: Long?,
    channels: LazyPagingItems<ChannelEntity>,
    previewEnabled: Boolean,
    vm: LiveViewModel,
    perCategoryChannelIds: SnapshotStateMap<LiveKey, Long>,
    effectiveListState: LazyListState,
    idx: Int,
    rememberLive: State<Boolean>,
    selectedKey: State<LiveKey>,
    rowRequesters: HashMap<Int, FocusRequester>,
    firstItemFocus: FocusRequester,
) {
    // Let the list lay out the scrolled-to rows before requesting focus.
    runCatching { effectiveListState.scrollToItem(index = idx) }
    withFrameNanos { }
    if (target == null) {
        // runCatching absorbs a failure when the first item's requester is not attached yet, and
        // focus stays where it is.
        runCatching { firstItemFocus.requestFocus() }
        return
    }
    // Only loaded, non-placeholder items are searched. When the target channel is not among them,
    // nothing is reported, remembered or focused.
    val channel = channels.itemSnapshotList.items.firstOrNull { it.id == target } ?: return
    if (previewEnabled) vm.onChannelFocused(channel)
    if (rememberLive.value) perCategoryChannelIds[selectedKey.value] = channel.id
    // A second frame lets the state writes above recompose before the row is focused.
    withFrameNanos { }
    runCatching { rowFocus(rowRequesters, idx).requestFocus() }
}
