/*
 * Handles key presses on the search row above the channel list. Up and Down ask
 * searchableRoundRobinIndex for a first row, starting from -1 as if the search row sat just before
 * index 0. A non-negative result goes to stepTo together with the shared step-target and step-job
 * holders. Left either requests rail focus or sets the categories-open flag. While the query is
 * being edited, every key falls through so the text field receives it.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.LiveKey

/**
 * Key handler for the search row above the channel list.
 *
 *  - **Up / Down** (while the query is not being edited) step into the
 *    channel list.
 *  - **Left** (while the query is not being edited and no category is
 *    locked) moves focus to the category rail, or opens the categories
 *    panel when categories are not shown separately.
 */
internal class RailKeyHandler(
    private val channels: LazyPagingItems<ChannelEntity>,
    private val lockedKey: LiveKey?,
    private val separate: Boolean,
    private val thisRow: RowScope,
    private val searchEditing: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val stepTarget: MutableState<Int?>,
    private val stepJob: MutableState<Job?>,
    private val effectiveListState: LazyListState,
    private val rowRequesters: HashMap<Int, FocusRequester>,
    private val railFocus: FocusRequester,
    private val categoriesOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return run {
            // Up / Down step into the channel list unless the query is being edited.
            if (!searchEditing.value && event.type == KeyEventType.KeyDown &&
                (event.key == Key.DirectionUp || event.key == Key.DirectionDown)
            ) {
                val direction = if (event.key == Key.DirectionUp) -1 else 1
                // The result decides the move: null or a negative value moves nothing, and a
                // non-negative value is the row index to step to.
                val next = searchableRoundRobinIndex(
                    -1,
                    direction,
                    channels.itemCount
                )
                if (next != null) {
                    if (next >= 0) {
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
                }
                // The press is consumed even when nothing moved, so Up and Down never fall through
                // to default focus search while the query is idle.
                return@run true
            }

            // Left moves to the category rail, or opens the categories panel.
            if (event.type == KeyEventType.KeyDown &&
                event.key == Key.DirectionLeft &&
                !searchEditing.value && lockedKey == null
            ) {
                if (separate) {
                    // runCatching absorbs a failed request when the rail requester is not
                    // attached, and the press is still consumed.
                    thisRow.runCatching { railFocus.requestFocus() }
                } else {
                    categoriesOpen.value = true
                }
                return@run true
            }
            // Key-up events, other keys, Left while a category is locked, and every key while
            // editing all return false for normal handling.
            false
        }
    }

}
