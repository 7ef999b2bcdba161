/*
 * Builds two parts of the sports hub: a row body for a channel airing a sports item, and a popup
 * menu for following a team or setting a reminder for a match. The row reads only its inputs, so
 * its progress bar moves only when the caller recomposes with a new now. The menu makes one focus
 * requester, passes it to FollowRemindMenuContent with the callbacks, and asks it for focus once
 * shortly after opening.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.stageStillBack
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Row content for a channel airing a sports item: logo, sport/title, channel/time range and progress. */
@Composable
private fun RowScope.OnChannelsRowContent(ch: ChannelEntity, item: GuideSportItem, now: Long) {
    ChannelLogoTile(
        ch.logoUrl,
        Modifier
            .size(78.mpx, 48.mpx)
            .background(stageStillBack, RoundedCornerShape(10.mpx)),
        backgroundColor = Color.Transparent,
    ) {}
    // weight(1f) gives the text column the width the logo leaves, so long lines ellipsize instead
    // of overflowing.
    Column(Modifier.weight(1f)) {
        val sep = stringResource(R.string.content_epg_bits_separator)
        Text(
            guideSportLabel(item.sport) + sep + item.title,
            color = StageColors.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = stageText(20, 700),
        )
        Text(
            ch.name + sep + stringResource(
                R.string.content_epg_time_range,
                timeText(item.startMs),
                timeText(item.stopMs),
            ),
            color = StageColors.muted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = stageText(18, 400),
        )
        // Elapsed share of the programme; duration clamped to avoid division by zero.
        val duration = (item.stopMs - item.startMs).coerceAtLeast(1L)
        // Example: start 0, stop 3,600,000 and now 900,000 give 0.25; a now outside the item
        // clamps to 0 or 1.
        StageProgress(
            ((now - item.startMs).toFloat() / duration).coerceIn(0f, 1f),
            Modifier.padding(top = 7.mpx).fillMaxWidth(0.7f),
            true,
        )
    }
}

/**
 * onDismiss both closes the popup and is passed on to the menu content.
 */
@Composable
private fun FollowRemindMenu(
    match: Match,
    config: SportsConfig,
    channels: List<WatchOption>,
    now: Long,
    onFollow: (FollowedTeam) -> Unit,
    onRemind: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps one requester across recompositions, so the effect and the content share it.
    val first = remember { FocusRequester() }
    // Give the popup a moment to lay out before moving focus into it.
    LaunchedEffect(Unit) {
        delay(60)
        // runCatching absorbs the exception requestFocus throws if the requester is not yet
        // attached.
        runCatching { first.requestFocus() }
    }
    OwnTVPopup(onDismiss, focusable = true) {
        FollowRemindMenuContent(match, now, channels, first, onRemind, onDismiss, config, onFollow)
    }
}
