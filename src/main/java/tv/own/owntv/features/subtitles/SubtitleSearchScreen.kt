/*
 * Runs a subtitle search for the item the player currently has and lists the results. Each change
 * to the query field restarts a search effect, which cancels the one before it; the effect's
 * result or error message drives the list and the status lines. Choosing a row downloads and loads
 * that subtitle in a coroutine tied to this screen, then closes the popup. With nothing playing,
 * the popup shows only a notice.
 */
package tv.own.owntv.features.subtitles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Searches the subtitle service for what the player plays (its title to start with); OK on a
 * result downloads it, links it to the film or episode and loads it, then [onDismiss].
 */
@Composable
fun SubtitleSearchScreen(onDismiss: () -> Unit) {
    val service = koinInject<SubtitleService>()
    val playing by koinInject<OwnTVPlayer>().current.collectAsState()
    val item = playing
    // Keyed on the playing item, so the query resets to the new title when playback moves to
    // another item; a null item gives an empty query, which the effect skips.
    var query by remember(item) { mutableStateOf(item?.title.orEmpty()) }
    // Null means no search has finished yet, which keeps the "none found" line hidden; an empty
    // list means a search returned nothing or failed.
    var results by remember { mutableStateOf<List<SubtitleResult>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Resolved here in composition because stringResource is composable and cannot be called
    // inside the effect or the click coroutine.
    val failed = stringResource(R.string.subtitles_failed)
    LaunchedEffect(query) {
        // A blank query starts no search and leaves the earlier results and message as they were.
        if (query.isBlank()) return@LaunchedEffect
        message = null
        results = try {
            service.search(query)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a search superseded by a newer query ends quietly
            // instead of showing up as a failure.
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to the generic failure text, and the empty
            // result list clears the rows.
            message = e.message ?: failed
            emptyList()
        }
    }
    StagePopup(onDismiss, stringResource(R.string.subtitles_search_title), item?.title, width = 900.mpx) {
        if (item == null) {
            Text(stringResource(R.string.subtitles_nothing_playing), color = StageColors.muted, style = stageText(18, 500))
            // Returns only from the popup's content lambda, so neither the search field nor the
            // list is composed.
            return@StagePopup
        }
        StageSearchField(query, { query = it }, stringResource(R.string.subtitles_search_title), Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.mpx))
        message?.let { Text(it, color = StageColors.warn, style = stageText(17, 600)) }
        // Shown only after a search completed with no results and no error; on failure, the
        // message line appears instead.
        if (results?.isEmpty() == true && message == null) {
            Text(stringResource(R.string.subtitles_none_found), color = StageColors.muted, style = stageText(18, 500))
        }
        LazyColumn(Modifier.heightIn(max = 520.mpx), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Keyed by result id so rows keep their identity when a new result list arrives.
            items(results.orEmpty(), key = { it.id }) { result ->
                StageSettingRow(OwnTVIcon.SUBTITLE, result.fileName, "${result.language.uppercase()} · ${result.title}",
                    SettingValue.Opens(null), {
                        // Launched in the screen's scope, so leaving the screen cancels an
                        // unfinished download.
                        scope.launch {
                            try {
                                // item is non-null here because the null case already returned
                                // above.
                                service.downloadAndLoad(result, item.type, item.itemId)
                                onDismiss()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // On failure the popup stays open and shows the error above the
                                // results.
                                message = e.message ?: failed
                            }
                        }
                    })
            }
        }
    }
}
