/*
 * Renders a live channel's logo plate and builds text and numbers for the programme now airing.
 * The programme's figures come from its start and stop times (ms) and the system clock at call
 * time. The remaining minutes and the elapsed share are plain functions. The details line is
 * composable because it needs string resources and the system time formatter.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import tv.own.owntv.R
import tv.own.owntv.core.parser.EpgDetails
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii

@Composable
fun LivePlate(logoUrl: String?, width: Dp, height: Dp, radius: Dp = StageRadii.plate) {
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(radius)),
        contentAlignment = Alignment.TopStart
    ) {
        // If there is no logo, the placeholder is a centred live-TV icon half the plate height; an
        // 80dp plate gets a 40dp icon.
        ChannelLogoTile(
            imageUrl = logoUrl,
            modifier = Modifier.fillMaxSize(),
            frameColor = StageColors.controlFill,
            placeholder = {
                OwnTVIcon(
                    icon = OwnTVIcon.LIVE_TV,
                    tint = StageColors.dim,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(height * 0.5f)
                )
            }
        )
    }
}

// Remaining time, rounded up to whole minutes.
fun minutesLeft(p: XtEpgEntry): Long {
    // Clamped to zero, so a programme that has ended shows 0 minutes, not a negative count.
    val ms = (p.stopMs - System.currentTimeMillis()).coerceAtLeast(0L)
    // Ceiling division: 61,000 ms gives (61,000 + 59,999) / 60,000 = 2.
    return (ms + 60_000L - 1L) / 60_000L
}

fun progressOf(p: XtEpgEntry): Float {
    // At least 1 ms, so a stop at or before the start cannot divide by zero.
    val total = (p.stopMs - p.startMs).coerceAtLeast(1L)
    val elapsed = (System.currentTimeMillis() - p.startMs).toFloat()
    // Before the start the fraction clamps to 0, after the stop to 1; 30 minutes into 60 gives
    // 0.5.
    return (elapsed / total).coerceIn(0f, 1f)
}

@Composable
private fun detailsLine(now: XtEpgEntry, details: EpgDetails?): String {
    val formatTime = rememberSystemTimeFormatter()
    // The time range always comes first, then categories, year, rating and length; missing fields
    // are skipped, so null details gives only the range.
    val parts = buildList {
        add(stringResource(
            R.string.content_live_time_range_plain,
            formatTime(now.startMs),
            formatTime(now.stopMs)
        ))
        details?.categoryList?.let { addAll(it) }
        details?.year?.let { add(it.toString()) }
        details?.rating?.let { add(it) }
        details?.lengthMin?.let { add(stringResource(R.string.player_duration_minutes, it)) }
    }
    return parts.joinToString(" · ")
}
