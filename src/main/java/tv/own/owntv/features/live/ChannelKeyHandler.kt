/*
 * Handles key-down presses on one channel row of the live list. Up and Down compute the next row
 * with searchableRoundRobinIndex, starting from the pending step target when there is one, so
 * repeated presses advance past rows still being scrolled to. A non-negative result goes to
 * stepTo, and a negative one cancels the step and moves to the list search field. The menu, rail,
 * categories and schedule actions only write shared state or request focus on the passed-in
 * requesters.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey

/**
 * Key handler for a channel row. Only key-down events are handled:
 *  - **Menu** → opens the context menu for [channel].
 *  - **Left** → when no category is locked, moves focus to the category
 *    rail, or opens the categories panel when categories are not shown
 *    separately.
 *  - **Right** → moves focus to the schedule.
 *  - **Up / Down** → steps to the neighbouring row; a negative step
 *    result leaves the list for the list search field.
 */
internal class ChannelKeyHandler(
    private val channel: ChannelEntity,
    private val lockedKey: LiveKey?,
    private val separate: Boolean,
    private val thisItems: LazyItemScope,
    private val index: Int,
    private val channels: LazyPagingItems<ChannelEntity>,
    private val contextChannel: MutableState<ChannelEntity?>,
    private val contextChannelId: MutableState<Long>,
    private val railFocus: FocusRequester,
    private val categoriesOpen: MutableState<Boolean>,
    private val scheduleFocus: FocusRequester,
    private val stepTarget: MutableState<Int?>,
    private val listSearchFocus: FocusRequester,
    private val stepJob: MutableState<Job?>,
    private val coroutineScope: CoroutineScope,
    private val effectiveListState: LazyListState,
    private val rowRequesters: HashMap<Int, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up returns false, so each press acts once, on key-down.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.Menu -> {
                // The channel and its id are written together, so both context-menu state holders
                // describe the same row.
                contextChannel.value = channel
                contextChannelId.value = channel.id
                return true
            }
            Key.DirectionLeft -> {
                if (lockedKey == null) {
                    if (separate) {
                        thisItems.runCatching { railFocus.requestFocus() }
                    } else {
                        categoriesOpen.value = true
                    }
                    return true
                }
                // With a locked category, Left is not consumed and default focus handling applies.
                return false
            }
            Key.DirectionRight -> {
                // Right is consumed even if the schedule requester is not attached and runCatching
                // swallows the failure.
                thisItems.runCatching { scheduleFocus.requestFocus() }
                return true
            }
            Key.DirectionDown -> {
                // A pending step target wins over this row's own index. With row 3 focused and a
                // step to 4 still running, Down asks for the row after 4, not the row after 3.
                val current = stepTarget.value ?: index
                val next = searchableRoundRobinIndex(current, 1, channels.itemCount)
                if (next != null) {
                    if (next < 0) {
                        // Leave the list for the list search field.
                        stepJob.value?.cancel()
                        stepTarget.value = null
                        listSearchFocus.requestFocus()
                    } else {
                        stepTo(
                            coroutineScope = coroutineScope,
                            stepTargetState = stepTarget,
                            stepJobState = stepJob,
                            state = effectiveListState,
                            channels = channels,
                            rowRequesters = rowRequesters,
                            target = next
                        )
                    }
                    return true
                }
                // A null result leaves Down unconsumed, so default focus handling can move on.
                return false
            }
            Key.DirectionUp -> {
                // Mirrors Down with a step of -1, again preferring a pending step target over
                // index.
                val current = stepTarget.value ?: index
                val next = searchableRoundRobinIndex(current, -1, channels.itemCount)
                if (next != null) {
                    if (next < 0) {
                        // Leave the list for the list search field.
                        stepJob.value?.cancel()
                        stepTarget.value = null
                        listSearchFocus.requestFocus()
                    } else {
                        stepTo(
                            coroutineScope = coroutineScope,
                            stepTargetState = stepTarget,
                            stepJobState = stepJob,
                            state = effectiveListState,
                            channels = channels,
                            rowRequesters = rowRequesters,
                            target = next
                        )
                    }
                    return true
                }
                // A null result leaves Up unconsumed as well.
                return false
            }
            else -> {
                // Every other key passes through untouched.
                return false
            }
        }
    }
}
