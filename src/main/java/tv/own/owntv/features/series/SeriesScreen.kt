/*
 * Renders the series tab by watching the view model's opened show and showing either that show's
 * episodes or the show grid. Across that swap it keeps two pieces of restore state: the last
 * opened show's id and the grid index that SeriesGrid reports on commit. Both are passed back to
 * the grid and cleared once the grid reports it has restored. A non-null lockedKey pins the shared
 * view model while the screen stays composed.
 */
package tv.own.owntv.features.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.core.live.LiveKey

/**
 * The series landing tab. Shows the show grid (SeriesGrid) by default; opening a show swaps to an
 * episode view in-place.
 */
@Composable
fun SeriesScreen(
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    restoreFocus: Boolean = false,
    onRestored: () -> Unit = {},
    modifier: Modifier = Modifier,
    lockedKey: LiveKey? = null,
    onEntryHook: ((() -> Boolean) -> Unit)? = null,
) {
    val vm = koinViewModel<SeriesViewModel>()
    // Hold the view model on the locked key while this screen is shown.
    if (lockedKey != null) {
        // Keyed on lockedKey, so a new key disposes the old effect (unlock) before lock runs with
        // the new one.
        DisposableEffect(lockedKey) {
            vm.lock(lockedKey)
            onDispose { vm.unlock() }
        }
    }
    val open by vm.openedSeries.collectAsStateWithLifecycle()
    // Which show to return to on the grid (null = nothing to restore). Taken from the view model's
    // openedSeries, updated whenever an opened show is seen.
    var returnTo by remember { mutableStateOf<Long?>(null) }
    // When open turns null the last id is kept, so the grid receives the show just closed. For
    // example, opening id 7 and closing it passes restoreId 7.
    LaunchedEffect(open) { open?.let { returnTo = it.id } }
    // The grid restore index, reported by SeriesGrid through onCommit. -1 = nothing captured.
    var returnIndex by remember { mutableIntStateOf(-1) }
    open?.let { show ->
        EpisodeView(
            show = show,
            vm = vm,
            onFullscreen = onFullscreen,
            onChildFocused = onChildFocused,
            restoreFocus = restoreFocus,
            onRestored = onRestored,
            modifier = modifier,
        )
    } ?: run {
        // Swapping to the grid: drain restoreFocus so a pending restore request doesn't leak.
        if (restoreFocus) onRestored()
        SeriesGrid(
            vm = vm,
            onChildFocused = onChildFocused,
            restoreId = returnTo,
            restoreIndex = returnIndex,
            onCommit = { returnIndex = it },
            onRestored = { returnTo = null; returnIndex = -1 },
            lockedKey = lockedKey,
            onEntryHook = onEntryHook,
            modifier = modifier,
        )
    }
}
