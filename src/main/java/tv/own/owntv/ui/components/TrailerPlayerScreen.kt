package tv.own.owntv.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Plays the trailer [videoId] over the screen: its address comes from the metadata service, and
 * the app's player plays it. Back stops it and calls [onDismiss].
 */
@Composable
fun TrailerPlayerScreen(videoId: String, title: String, onDismiss: () -> Unit) {
    val metadata = koinInject<MetadataRepository>()
    val player = koinInject<OwnTVPlayer>()
    var failed by remember(videoId) { mutableStateOf(false) }
    LaunchedEffect(videoId) {
        val url = metadata.trailerUrl(videoId)
        if (url == null) failed = true else player.play(PlayItem(url, MediaType.MOVIE, 0L, title))
    }
    DisposableEffect(videoId) { onDispose { if (player.current.value?.title == title && player.current.value?.itemId == 0L) player.stop() } }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler(onBack = onDismiss)
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Column(Modifier.padding(48.mpx)) {
                Text(title, color = StageColors.text, style = stageText(28, 800))
                if (failed) Text(stringResource(R.string.series_trailer_unavailable), color = StageColors.muted, style = stageText(18, 500))
            }
        }
    }
}
