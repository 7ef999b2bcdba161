/*
 * The pieces the film and series catalogues share: poster art, list rows and their up/down
 * stepping, the options menu, the header, hero and details card of the selected title, the sort
 * tool, and the small formatters of ratings, runtimes, counts and sort labels.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.metadata.CastMember
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.components.MenuAction
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageSpecChip
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageTool
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.gradientWash
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** What the catalogues show of a title: its art, its line of facts, its plot and cast. */
data class VodTitleInfo(
    val title: String,
    val logoUrl: String? = null,
    val artworkUrl: String? = null,
    val posterUrl: String? = null,
    val year: Int? = null,
    val genres: List<String> = emptyList(),
    val runtimeMinutes: Int? = null,
    val rating: Double? = null,
    val qualityBadges: List<String> = emptyList(),
    val plot: String? = null,
    val cast: List<CastMember> = emptyList(),
)

/** "7.4": a rating to one decimal. */
fun Double.vodRating(): String = String.format(Locale.ROOT, "%.1f", this)

/** Year, rating and a third fact joined by " · ", leaving out what is missing. */
fun vodLine(year: Int?, rating: Double?, extra: String?): String =
    listOfNotNull(year?.toString(), rating?.takeIf { it > 0 }?.let { "★ ${it.vodRating()}" }, extra?.takeIf { it.isNotBlank() })
        .joinToString(" · ")

/** A duration in seconds as "45 min" or "1 h 05 min". */
fun Int.vodRuntime(): String {
    // Seconds round up to whole minutes. 2,701 s gives 46 min, and 0 s gives 0 min.
    val minutes = (this + 59) / 60
    // From 60 minutes on, the value shows as hours and zero-padded minutes. 3,900 s rounds to 65
    // minutes and prints as 1 h 05 min. Locale.ROOT keeps the digits in ASCII.
    return if (minutes < 60) "$minutes min" else String.format(Locale.ROOT, "%d h %02d min", minutes / 60, minutes % 60)
}

/** A title count; [short] gives the number alone. */
@Composable
fun vodCount(short: Boolean, count: Int): String =
    if (short) localizedInteger(count, true) else stringResource(R.string.series_count_titles, localizedInteger(count, true))

/**
 * The when has no else branch and covers every SortMode, so a new mode fails to compile until it
 * gets a label here.
 */
@Composable
fun vodSortLabel(mode: SettingsRepository.SortMode): String = stringResource(
    when (mode) {
        SettingsRepository.SortMode.PROVIDER -> R.string.series_sort_provider
        SettingsRepository.SortMode.RECENT -> R.string.series_sort_recent
        SettingsRepository.SortMode.NAME_ASC -> R.string.series_sort_name_asc
        SettingsRepository.SortMode.NAME_DESC -> R.string.series_sort_name_desc
    },
)

/**
 * Badges from the provider's quality rank (1 SD, 2 HD, 3 FHD, 4 and up 4K) and its advertised
 * capabilities ("HDR,Atmos"), without repeats.
 */
fun cinematicQualityBadges(qualityRank: Int?, advertisedCapabilities: String?): List<String> {
    // A missing rank, or a rank of 0 or below, gives no badge. Every rank above 3 shows as 4K, so
    // 7 gives 4K too.
    val rank = when {
        qualityRank == null || qualityRank <= 0 -> null
        qualityRank == 1 -> "SD"
        qualityRank == 2 -> "HD"
        qualityRank == 3 -> "FHD"
        else -> "4K"
    }
    // Capabilities may be split by commas, semicolons or bars, then trimmed and upper-cased. For
    // example, " hdr;Atmos|" becomes HDR and ATMOS, and the empty piece after the bar is dropped.
    val caps = advertisedCapabilities.orEmpty().split(',', ';', '|').map { it.trim().uppercase(Locale.ROOT) }.filter { it.isNotEmpty() }
    // The rank badge comes first, and distinct keeps only the first of any repeat. A rank of 3
    // with "fhd" yields a single FHD.
    return (listOfNotNull(rank) + caps).distinct()
}

/** A poster image filling its box, or the placeholder glyph when there is none. */
@Composable
fun VodPosterArt(url: String?, placeholder: OwnTVIcon) {
    Box(Modifier.fillMaxSize().background(StageColors.controlFill), contentAlignment = Alignment.Center) {
        // The placeholder stays under the image, so a poster that does not load still shows it.
        OwnTVIcon(placeholder, StageColors.dim, Modifier.size(44.mpx))
        // Blank URLs count as missing, so no image request is made for them.
        if (!url.isNullOrBlank()) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** One focus requester per list index, so a row can hand focus to the row above or below it. */
class VodStepper {
    /**
     * Requesters are created on first request and kept for the stepper's lifetime, so an index
     * gets the same requester on every call. Nothing here removes an entry.
     */
    private val requesters = HashMap<Int, FocusRequester>()

    fun focus(index: Int): FocusRequester = requesters.getOrPut(index) { FocusRequester() }
}

/**
 * remember keeps one stepper per call site across recompositions, so its requesters survive them.
 */
@Composable
fun rememberVodStepper(): VodStepper = remember { VodStepper() }

/** A catalogue row: poster, title, facts line, progress and the source's mark. */
@Composable
fun VodListRow(
    title: String,
    subtitle: String,
    poster: String?,
    placeholder: OwnTVIcon,
    progress: Float?,
    mark: PlaylistMark?,
    onOpen: () -> Unit,
    onOptions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is a fixed 96 mpx high. The 80 mpx poster plus 8 mpx of padding above and below
    // fills it exactly. A long click is routed to onOptions and a plain click to onOpen.
    StageSurface(onClick = onOpen, radius = 14.mpx, modifier = modifier.fillMaxWidth().height(96.mpx), onLongClick = onOptions) {
        Row(Modifier.fillMaxSize().padding(8.mpx), horizontalArrangement = Arrangement.spacedBy(16.mpx), verticalAlignment = Alignment.CenterVertically) {
            // 54 by 80 mpx keeps the poster close to a 2:3 shape before clipping.
            Box(Modifier.width(54.mpx).height(80.mpx).clip(RoundedCornerShape(8.mpx))) { VodPosterArt(poster, placeholder) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.mpx)) {
                Text(title, style = stageText(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty subtitle is left out rather than shown as a blank line.
                if (subtitle.isNotEmpty()) Text(subtitle, color = StageColors.muted, style = stageText(15, 500), maxLines = 1)
                // A null progress draws no bar. Any other value is passed to StageProgress as
                // given.
                progress?.let { StageProgress(it, Modifier.width(160.mpx)) }
            }
            mark?.let { StagePlaylistMark(it) }
        }
    }
}

/**
 * The options of a title: its poster, name and facts above the [actions], grouped by their group;
 * the ones in [disabledIds] are shown but can't be chosen.
 */
@Composable
fun VodOptionsMenu(
    title: String,
    meta: String?,
    poster: String?,
    anchorLeft: Float,
    menuPosition: ContentMenu,
    actions: List<MenuAction>,
    disabledIds: Set<String>,
    onDismiss: () -> Unit,
    titleGapDp: Dp = 16.mpx,
    posterWidthDp: Dp = 72.mpx,
    posterHeightDp: Dp = 108.mpx,
    playLabel: String = "",
) {
    val first = remember { FocusRequester() }
    StagePopup(onDismiss, width = 620.mpx) {
        // The gap under the header is capped at 24 mpx, whatever titleGapDp asks for.
        Row(Modifier.padding(bottom = titleGapDp.coerceAtMost(24.mpx)), horizontalArrangement = Arrangement.spacedBy(16.mpx), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(posterWidthDp).height(posterHeightDp).clip(RoundedCornerShape(8.mpx))) {
                // Episodes get the play glyph as a placeholder, and every other menu position gets
                // the series glyph.
                VodPosterArt(poster, if (menuPosition == ContentMenu.EPISODE) OwnTVIcon.PLAY else OwnTVIcon.SERIES)
            }
            Column {
                Text(title, style = stageText(22, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
                meta?.let { Text(it, color = StageColors.muted, style = stageText(15, 500), maxLines = 1) }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.mpx)) {
            // Actions are grouped by their group, and toSortedMap orders the groups by key. Within
            // a group, actions keep their order in actions.
            val groups = actions.groupBy { it.group }.toSortedMap().values.toList()
            // A spacer item goes between groups, never before the first one.
            groups.forEachIndexed { g, group ->
                if (g > 0) item { Spacer(Modifier.height(10.mpx)) }
                // Action ids are the lazy list's item keys, so they have to be distinct across all
                // groups.
                items(group, key = { it.id }) { action ->
                    val enabled = action.id !in disabledIds
                    // Only the first enabled action in the whole list, compared by identity, gets
                    // the requester. This way focus starts on it even when the leading actions are
                    // disabled.
                    StageSurface(
                        onClick = action.onSelect,
                        radius = 14.mpx,
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth().height(56.mpx)
                            .then(if (action === actions.firstOrNull { it.id !in disabledIds }) Modifier.focusRequester(first) else Modifier),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Row(Modifier.padding(horizontal = 16.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx), verticalAlignment = Alignment.CenterVertically) {
                            OwnTVIcon(action.icon, LocalContentColor.current, Modifier.size(22.mpx))
                            Text(action.label, style = stageText(18, 600))
                        }
                    }
                }
            }
        }
    }
    // If every action is disabled, no row holds the requester and requestFocus throws. runCatching
    // ignores that failure.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
}

/** The selected title's artwork behind a cinematic catalogue, washed out towards the left and bottom. */
@Composable
fun VodCinematicBackdrop(url: String?, washed: Boolean, modifier: Modifier = Modifier) {
    // The backdrop takes 72% of the available width at 16:9, so 1,000 mpx of width gives 720 by
    // 405.
    Box(modifier.fillMaxWidth(0.72f).aspectRatio(16f / 9f)) {
        if (!url.isNullOrBlank()) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        if (washed) {
            // The first wash is full at its start, 40% at the middle and clear at its end. The
            // second box adds a two-stop wash, clear at its start and full at its end, along the
            // direction its false flag selects.
            Box(Modifier.fillMaxSize().gradientWash(true, 0f to StageColors.wash, 0.5f to StageColors.wash.copy(alpha = 0.4f), 1f to StageColors.wash.copy(alpha = 0f)))
            Box(Modifier.fillMaxSize().gradientWash(false, 0f to StageColors.wash.copy(alpha = 0f), 1f to StageColors.wash))
        }
    }
}

/** A catalogue's title, the section it belongs to and its count. */
@Composable
fun VodHeader(title: String, backLabel: String, count: String, cinematic: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(16.mpx), verticalAlignment = Alignment.Bottom) {
        // Cinematic catalogues use the larger 44 size for the title instead of 38.
        Text(title, style = stageText(if (cinematic) 44 else 38, 800), maxLines = 1)
        // The back label is dropped when it equals the title, so the same words are not shown
        // twice.
        if (backLabel != title) Text(backLabel, color = StageColors.muted, style = stageText(18, 600), maxLines = 1)
        Text(count, color = StageColors.dim, style = stageText(18, 600), maxLines = 1)
    }
}

@Composable
private fun VodFacts(info: VodTitleInfo) {
    // Each fact is left out when missing, and at most three genres are used. Runtime is given in
    // minutes and converted to seconds for vodRuntime, so 105 minutes shows as 1 h 45 min. A
    // rating of 0 still shows here, unlike in vodLine.
    val facts = listOfNotNull(
        info.year?.toString(),
        info.genres.take(3).joinToString(", ").takeIf { it.isNotEmpty() },
        info.runtimeMinutes?.let { (it * 60).vodRuntime() },
        info.rating?.let { "★ ${it.vodRating()}" },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.mpx), verticalAlignment = Alignment.CenterVertically) {
        // With no facts, only the quality chips appear in the row.
        if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = StageColors.body, style = stageText(17, 600), maxLines = 1)
        info.qualityBadges.forEach { StageSpecChip(it) }
    }
}

/** The selected title, large: name, facts and plot. */
@Composable
fun VodHero(info: VodTitleInfo, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        Text(info.title, style = stageText(48, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
        VodFacts(info)
        // The plot is cut to four lines with an ellipsis, and nothing is shown when it is null.
        info.plot?.let { Text(it, color = StageColors.body, style = stageText(18, 500), maxLines = 4, overflow = TextOverflow.Ellipsis) }
    }
}

/** The sort tool: the current order, opening the sort choices. */
@Composable
fun VodSortTool(mode: SettingsRepository.SortMode, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The tool's label follows mode through vodSortLabel, with the sort and chevron icons on
    // either side.
    StageTool(null, onClick, modifier, OwnTVIcon.SORT, vodSortLabel(mode), OwnTVIcon.CHEVRON_DOWN)
}

/** The card beside a catalogue: the selected title's poster, facts, plot and cast, and the key [actions]. */
@Composable
fun VodDetailsCard(info: VodTitleInfo?, actions: List<Pair<String, String>>, wide: Boolean, modifier: Modifier = Modifier) {
    Column(modifier.padding(8.mpx), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        // With no title selected the card stays empty. Returning from the Column lambda skips
        // everything below, including the key hints.
        if (info == null) return@Column
        // Narrow cards give the image 60% of the width, and wide cards give it the full width.
        Box(Modifier.fillMaxWidth(if (wide) 1f else 0.6f).aspectRatio(16f / 9f).clip(RoundedCornerShape(14.mpx))) {
            // Artwork is preferred, and the poster is used only when there is no artwork.
            VodPosterArt(info.artworkUrl ?: info.posterUrl, OwnTVIcon.SERIES)
        }
        Text(info.title, style = stageText(28, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
        VodFacts(info)
        info.plot?.let { Text(it, color = StageColors.body, style = stageText(16, 500), maxLines = 6, overflow = TextOverflow.Ellipsis) }
        if (info.cast.isNotEmpty()) {
            // At most four cast names are shown, on up to two lines.
            Text(info.cast.take(4).joinToString(", ") { it.name }, color = StageColors.muted, style = stageText(15, 500), maxLines = 2)
        }
        // The weighted spacer pushes the key hints to the bottom of the card.
        Spacer(Modifier.weight(1f))
        StageKeyHints(actions)
    }
}

/** What a details screen shows; each caller fills the fields it has. */
data class MediaDetailsUi(
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val overview: String? = null,
    val stats: String? = null,
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val posterUrl: String? = null,
    val meta: String? = null,
    val genres: List<String> = emptyList(),
    val plot: String? = null,
    val cast: List<CastMember> = emptyList(),
)

/** A title's details over the screen: image, name, facts, genres, plot and cast; Back closes it. */
@Composable
fun MediaDetailsScreen(details: MediaDetailsUi, onDismiss: () -> Unit) {
    val close = remember { FocusRequester() }
    StagePopup(onDismiss, title = details.title, subtitle = details.subtitle, width = 980.mpx) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.mpx)) {
            // The first non-null of image, poster and backdrop is used, in that order.
            val image = details.imageUrl ?: details.posterUrl ?: details.backdropUrl
            if (image != null) {
                // Only imageUrl gets a 16:9 box. A poster or backdrop fallback gets a 2:3 box, so
                // a backdrop is cropped to portrait by VodPosterArt.
                Box(Modifier.width(260.mpx).aspectRatio(if (details.imageUrl != null) 16f / 9f else 2f / 3f).clip(RoundedCornerShape(12.mpx))) {
                    VodPosterArt(image, OwnTVIcon.SERIES)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
                // Meta and stats each get their own line, and only when present and not blank.
                listOfNotNull(details.meta, details.stats).filter { it.isNotBlank() }.forEach {
                    Text(it, color = StageColors.body, style = stageText(17, 600))
                }
                // All genres are listed here, unlike the three-genre limit of the catalogue facts.
                // Below them, the plot is preferred to the overview.
                if (details.genres.isNotEmpty()) Text(details.genres.joinToString(", "), color = StageColors.muted, style = stageText(16, 600))
                (details.plot ?: details.overview)?.let { Text(it, style = stageText(17, 500)) }
                if (details.cast.isNotEmpty()) {
                    // Every cast member is listed. Members with a character show as "name
                    // (character)", and the rest by name alone.
                    Text(
                        details.cast.joinToString(", ") { c -> c.character?.let { "${c.name} ($it)" } ?: c.name },
                        color = StageColors.muted,
                        style = stageText(15, 500),
                    )
                }
                // The Back surface calls onDismiss, the same as dismissing the popup itself.
                StageSurface(onClick = onDismiss, radius = 14.mpx, modifier = Modifier.focusRequester(close).padding(top = 8.mpx)) {
                    Text(stringResource(R.string.common_back), Modifier.padding(horizontal = 20.mpx, vertical = 10.mpx), style = stageText(17, 700))
                }
            }
        }
    }
    /**
     * Focus starts on the Back surface. runCatching ignores a failure if its requester is not
     * attached yet.
     */
    LaunchedEffect(Unit) { runCatching { close.requestFocus() } }
}
