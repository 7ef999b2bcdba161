/*
 * Provides the live-TV stage UI pieces: a focusable one-line schedule row, and a composable that
 * turns rail items and counts into category entries plus a heading. The row colours its bold start
 * time by focus first, then by accentTime, and its title by the same precedence.
 * liveCategoryEntries hands the rail data and localized labels to a remembered
 * LiveCategoryPresenter on a background dispatcher. It drops any result built for an older rail
 * list, so callers get an empty list until a matching presentation arrives.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.R
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.getMpx
import tv.own.owntv.ui.theme.getStageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Draws one schedule row: the formatted start time, then the title, cut to one ellipsized line.
 */
@Composable
private fun LiveScheduleItem(
    entry: XtEpgEntry,
    accentTime: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val formatTime = rememberSystemTimeFormatter()
    val focusAccent = getStageAccent()

    StageSurface(
        onClick = onClick,
        shape = getMpx(12),
        modifier = modifier,
        content = { focused ->
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = when {
                                // Focus is checked before accentTime, so a focused row always uses
                                // onAccent whatever accentTime says.
                                focused -> focusAccent.onAccent
                                accentTime -> focusAccent.accent
                                else -> StageColors.muted
                            },
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = Tabular,
                        )
                    ) {
                        append(formatTime(entry.startMs))
                    }
                    // Two spaces keep the time visually apart from the title.
                    append("  ")
                    append(entry.title)
                },
                style = stageText(18, 400),
                color = if (focused) focusAccent.onAccent
                else if (accentTime) StageColors.text else StageColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = getMpx(12), vertical = getMpx(6)),
            )
        },
    )
}

private val Tabular = "tnum" // tabular figures so times align

val edgeScrollSpec: BringIntoViewSpec = SafeContentScrollSpec

@Composable
fun liveCategoryEntries(
    railItems: List<LiveRailItem>,
    railCounts: Map<LiveKey, Int>,
): Pair<List<LiveCategoryEntry>, String> {
    // The map is rebuilt on each composition, but Map equality compares contents, so produceState
    // restarts only when a label actually changes.
    val strings = mapOf(
        LiveKey.Favorites to stringResource(R.string.content_category_favorites),
        LiveKey.History to stringResource(R.string.content_category_recently_watched),
        LiveKey.Catchup to stringResource(R.string.content_catchup),
        LiveKey.All to stringResource(R.string.content_category_all_channels),
    )
    // Not keyed, so the same presenter instance lives for as long as this call stays in
    // composition.
    val presenter = remember { LiveCategoryPresenter() }
    // Starts as null and restarts whenever railItems, railCounts or strings change.
    val prepared by produceState<LiveCategoryPresentation?>(
        initialValue = null,
        railItems,
        railCounts,
        strings,
    ) {
        // prepare runs on Dispatchers.Default so composition never waits on it.
        value = withContext(Dispatchers.Default) {
            presenter.prepare(railItems, railCounts, strings)
        }
    }
    // Ignore a presentation that was prepared for a previous rail list.
    val current = prepared?.takeIf { it.railItems == railItems }
    val country = current?.country
    // Uses the generic heading when there is no current presentation or it has no country. The
    // result is uppercased with the current locale.
    val heading =
        if (country != null) {
            stringResource(R.string.content_live_groups_country, country)
        } else {
            stringResource(R.string.content_live_groups)
        }.uppercase(Locale.current.platformLocale)
    // Returns an empty list while nothing current is prepared.
    return (current?.entries.orEmpty()) to heading
}
