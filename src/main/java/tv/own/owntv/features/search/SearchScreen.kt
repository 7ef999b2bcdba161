package tv.own.owntv.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.ui.stage.StageGroupLabel
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.secondaryColor
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The Search section: a query field over the active profile's channels, films and series, and
 * what matches it, a group for each. Picking a result hands it to its callback; the shell opens
 * it there (the channel in Live TV, the film in Movies, the series in Series). The query lives in
 * [vm], so a search the shell starts (Home's trending search) shows here already filled in.
 */
@Composable
fun SearchScreen(
    onOpenChannel: (ChannelEntity) -> Unit,
    onOpenMovie: (MovieEntity) -> Unit,
    onOpenSeries: (SeriesEntity) -> Unit,
    modifier: Modifier = Modifier,
    vm: SearchViewModel = koinViewModel(),
) {
    val query by vm.query.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()

    Column(modifier.fillMaxSize().padding(horizontal = 48.mpx, vertical = 32.mpx)) {
        StageSearchField(
            value = query,
            onValueChange = vm::setQuery,
            placeholder = stringResource(R.string.search_placeholder),
            modifier = Modifier.fillMaxWidth(),
        )
        val message = when {
            query.isBlank() -> stringResource(R.string.search_hint)
            results.query.isNotEmpty() && results.isEmpty() -> stringResource(R.string.search_nothing_found, results.query)
            else -> null
        }
        if (message != null) {
            Text(message, Modifier.padding(16.mpx), style = stageText(18, 500), color = StageColors.muted)
        }
        // A blank query shows nothing, even while the last search's answer is still held.
        if (query.isNotBlank()) {
            LazyColumn(
                Modifier.fillMaxWidth().padding(top = 12.mpx),
                verticalArrangement = Arrangement.spacedBy(6.mpx),
            ) {
                group(R.string.search_channels, results.channels, { "c${it.id}" }, onOpenChannel) { it.name to it.number?.toString() }
                group(R.string.search_movies, results.movies, { "m${it.id}" }, onOpenMovie) { it.name to it.year?.toString() }
                group(R.string.search_series, results.series, { "s${it.id}" }, onOpenSeries) { it.name to it.year?.toString() }
            }
        }
    }
}

/** A heading and a row (name and detail from [line]) for each of [items]; an empty group is left out. */
private fun <T> LazyListScope.group(
    heading: Int,
    items: List<T>,
    key: (T) -> String,
    onOpen: (T) -> Unit,
    line: (T) -> Pair<String, String?>,
) {
    if (items.isEmpty()) return
    item(key = "h$heading") { StageGroupLabel(stringResource(heading)) }
    items(items, key = key) { entry ->
        StageRow(onClick = { onOpen(entry) }, height = 64.mpx, modifier = Modifier.fillMaxWidth()) { focused ->
            val (name, detail) = line(entry)
            ResultLine(name, detail, focused)
        }
    }
}

/** A result's name and, after it, a short detail (channel number or year). */
@Composable
private fun RowScope.ResultLine(name: String, detail: String?, focused: Boolean) {
    Spacer(Modifier.width(20.mpx))
    Text(
        name,
        Modifier.weight(1f, fill = false),
        style = stageText(20, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    if (detail != null) {
        Spacer(Modifier.width(16.mpx))
        Text(detail, style = stageText(17, 600), color = secondaryColor(focused))
    }
}
