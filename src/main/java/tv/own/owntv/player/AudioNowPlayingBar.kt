/*
 * Lays out a row of buttons for audio-only playback. The play/pause button calls the engine
 * directly and takes its label from the engine's playing flow; every other button forwards to a
 * callback from the caller. The live label and the favourite button appear only for live playback.
 * The entry focus requester sits on play/pause and asks for focus when the bar is composed with
 * initialFocus set.
 */
package tv.own.owntv.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.own.owntv.R

/** The bar shown while only the sound plays: previous, play/pause, next, favourite, back to video, leave. */
@Composable
fun AudioNowPlayingBar(
    engine: PlaybackEngine,
    isLive: Boolean,
    canPrevious: Boolean,
    canNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onExpandVideo: () -> Unit,
    onExitAudioMode: () -> Unit,
    initialFocus: Boolean,
    entryFocusRequester: FocusRequester,
    favActive: Boolean,
    onToggleFavourite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected with the lifecycle, so the label updates only while the screen's lifecycle is at
    // least started.
    val playing by engine.playing.collectAsStateWithLifecycle()
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLive) Text(stringResource(R.string.player_live))
        Button(onClick = onPrevious, enabled = canPrevious) { Text(stringResource(R.string.player_previous)) }
        // The entry requester is attached here, so focus entering the bar lands on play/pause.
        Button(onClick = engine::togglePlayPause, modifier = Modifier.focusRequester(entryFocusRequester)) {
            Text(stringResource(if (playing) R.string.player_pause else R.string.player_play))
        }
        Button(onClick = onNext, enabled = canNext) { Text(stringResource(R.string.player_next)) }
        if (isLive) {
            Button(onClick = onToggleFavourite) {
                // The label reflects favActive, which comes from the caller; pressing the button
                // does not change it here.
                Text(stringResource(if (favActive) R.string.content_remove_favourite else R.string.content_add_favourite))
            }
        }
        Button(onClick = onExpandVideo) { Text(stringResource(R.string.player_show_video)) }
        Button(onClick = onExitAudioMode) { Text(stringResource(R.string.player_exit_audio)) }
    }
    if (initialFocus) {
        // The effect enters composition each time initialFocus becomes true and runs only once per
        // entry, not on every recomposition. runCatching absorbs the exception requestFocus throws
        // if the requester is not attached yet.
        LaunchedEffect(Unit) { runCatching { entryFocusRequester.requestFocus() } }
    }
}
