/*
 * Renders the live channel pane from the preview engine's two flows and the caller's EPG data,
 * with the picture on top and the programme facts below. The engine state decides which layers the
 * 16:9 box stacks, drawn in child order: logo fallback, player surface, spinner, fade, ring, then
 * overlays for the channel and the single-stream hint. The facts column reads nowNext: the current
 * programme, then a focus group holding the next and first upcoming entries. The caller owns
 * scheduleFocus, which is attached to the next entry, and gets onBackToList when Left is pressed
 * there.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.displayLogoUrl
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.features.home.timeLeftText
import tv.own.owntv.player.ExoPreviewSurface
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.stage.StageLiveBadge
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageSpecChip
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.mpxSp
import tv.own.owntv.ui.theme.stageShadow
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

// Font feature settings for tabular figures.
private val Tabular = "tnum"

/**
 * Live stage pane: the video surface (inset card with outer shadow, inner ring
 * and bottom fade) above the channel facts (logo plate, channel number and name,
 * now, next and upcoming). The live preview only plays when [showVideo] is set
 * and the preview is neither idle nor failed; otherwise the channel logo shows.
 */
@Composable
fun LiveStagePane(
    channel: ChannelEntity?,
    channelName: String?,
    nowNext: EpgNowNext?,
    previewEngine: LivePreviewEngine,
    showVideo: Boolean,
    singleSessionBlocked: Boolean,
    scheduleFocus: FocusRequester,
    onOpenProgramme: (XtEpgEntry) -> Unit,
    onBackToList: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the pane.
    val previewState by previewEngine.state.collectAsStateWithLifecycle()
    val streamChips by previewEngine.streamChips.collectAsStateWithLifecycle()
    // LOADING counts as included, so the surface is composed while the stream starts and the
    // spinner sits over it. For example, showVideo=true with LOADING gives include=true and
    // isLoading=true, while ERROR or IDLE gives include=false and only the logo shows.
    val include = showVideo && previewState != LivePreviewEngine.State.ERROR &&
        previewState != LivePreviewEngine.State.IDLE
    // This is always a subset of include, so the spinner never appears without the surface under
    // it.
    val isLoading = showVideo && previewState == LivePreviewEngine.State.LOADING

    // Corner radius of the video inset card.
    val videoR = 28.mpx
    val videoShadow = stageShadow(0.55f)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Video surface (16:9). Inset card with a soft outer shadow; an inner
        // ring and a bottom fade are drawn over the player.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .drawBehind {
                    // This drawBehind comes before clip in the chain, so the shadow is drawn
                    // unclipped beneath the card. It is the card's own size, shifted down 12 mpx,
                    // so only its lower edge shows. Moving it after clip would hide it entirely.
                    drawRoundRect(
                        color = videoShadow,
                        topLeft = Offset(0f, 12.mpx.toPx()),
                        size = size,
                        cornerRadius = CornerRadius(videoR.toPx()),
                    )
                }
                .clip(RoundedCornerShape(videoR))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Logo fallback sits behind the video surface.
            if (channel != null) {
                // The tile has a transparent colour and empty content, so only the logo image
                // shows. Being the first child, everything later is drawn over it.
                ChannelLogoTile(
                    logoUrl = channel.displayLogoUrl, modifier = Modifier.size(288.mpx),
                    color = Color.Transparent, content = {},
                )
            }
            if (include) {
                // When include turns false, the surface leaves composition rather than being
                // hidden.
                ExoPreviewSurface(engine = previewEngine, modifier = Modifier.fillMaxSize())
            }
            // The spinner is declared after the surface, so it draws on top of the video.
            if (isLoading) OwnTVSpinner(size = 28)

            // Bottom fade so hard edges dissolve into the panel below.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colorStops = *arrayOf(0.58f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.72f))
                        )
                    )
            )
            // Inner ring around the surface.
            Box(
                Modifier
                    .fillMaxSize()
                    .drawBehind { drawInnerRing(Color.White.copy(alpha = 0.08f), 1.mpx.toPx(), videoR.toPx()) }
            )

            // The badge, chips and name overlays all need a channel. With channel null, the box
            // shows only black, the fade and the ring.
            if (channel != null) {
                // LIVE chip — top-left.
                Box(Modifier.align(Alignment.TopStart).padding(start = 24.mpx, top = 22.mpx)) {
                    StageLiveBadge(stringResource(R.string.player_live))
                }

                // Stream spec chips — top-right, while the preview plays. Chips
                // containing ':' or ending in "Mbps" are left out.
                if (include && streamChips.isNotEmpty()) {
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd).padding(top = 22.mpx, end = 22.mpx),
                        horizontalArrangement = Arrangement.spacedBy(6.mpx),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The filter runs on every recomposition. For example, "1080p" is kept
                        // while "16:9" and "8.5 Mbps" are dropped. If every chip is filtered out,
                        // the Row is still placed but stays empty.
                        streamChips.filterNot { ':' in it || it.endsWith("Mbps") }.forEach { StageSpecChip(it) }
                    }
                }

                // Logo + number + name — bottom-left over the fade.
                Row(
                    modifier = Modifier.align(Alignment.BottomStart)
                        .padding(start = 26.mpx, bottom = 22.mpx),
                    horizontalArrangement = Arrangement.spacedBy(14.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LivePlate(channel.displayLogoUrl, width = 64.mpx, height = 46.mpx)
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // A null number skips this line, so the name sits alone beside the plate.
                        channel.number?.let {
                            Text(
                                text = "$it", color = Color(0xFFCFD8D4), overflow = TextOverflow.Ellipsis, maxLines = 1,
                                style = stageText(15, 600)
                            )
                        }
                        // The name comes from the channelName parameter, not from the entity, and
                        // null shows as an empty line.
                        Text(
                            text = channelName.orEmpty(), color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = stageText(22, 700)
                        )
                    }
                }
            }

            // Single-stream hint when the preview is blocked.
            if (singleSessionBlocked && !include) {
                // The hint only appears when the surface is not composed, so it never covers
                // playing video.
                Text(
                    stringResource(R.string.content_preview_single_stream),
                    modifier = Modifier.align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.mpx))
                        .padding(horizontal = 12.mpx, vertical = 6.mpx),
                    color = Color.White,
                    style = stageText(15, 700)
                )
            }
        }

        // Facts below the video: now (title, details, progress, description),
        // then the schedule.
        val now = nowNext?.now
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 4.mpx, top = 34.mpx, end = 4.mpx),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole block is skipped when nowNext or its now entry is null. Next and upcoming
            // still render below in that case.
            if (now != null) {
                Text(
                    text = now.title, color = StageColors.text, overflow = TextOverflow.Ellipsis, maxLines = 2,
                    style = stageText(42, 800, (-0.5).mpxSp)
                )
                // The !! holds because now is non-null only when nowNext is.
                Text(
                    text = detailsLine(now, nowNext!!.nowDetails), modifier = Modifier.padding(top = 8.mpx, bottom = 16.mpx),
                    color = StageColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = stageText(19, 400)
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.mpx)) {
                    // weight(1f) gives the bar all the width left after the time text, which keeps
                    // its natural size.
                    StageProgress(progressOf(now), Modifier.weight(1f))
                    // Tabular figures give every digit the same width, so the countdown does not
                    // shift sideways as it changes.
                    Text(
                        text = timeLeftText(minutesLeft(now)), color = StageColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = stageText(17, 400).copy(fontFeatureSettings = Tabular)
                    )
                }
                // A null or blank description adds nothing. Line height is 19 × 1.55 = 29.45 mpxSp
                // for the three-line body.
                now.description?.takeIf { it.isNotBlank() }?.let { desc ->
                    Text(
                        text = desc, modifier = Modifier.padding(top = 18.mpx),
                        color = stageTone(Color(0xFFCCD6D2), StageColors.body),
                        overflow = TextOverflow.Ellipsis, maxLines = 3,
                        style = stageText(19, 400).copy(lineHeight = (19 * 1.55f).mpxSp)
                    )
                }
            }

            // Next and the first upcoming item in their own focus group; left
            // from the next item returns to the channel list.
            val next = nowNext?.next
            // Only the first upcoming entry is used, and a null or empty list gives null.
            val upcoming = nowNext?.upcoming?.firstOrNull()
            // Without a next entry the whole row is skipped, so any upcoming entry is not shown
            // either.
            if (next != null) {
                // focusGroup makes the two items one focus unit for directional search. The -12
                // mpx offset shifts the row left of the column's padding.
                Row(
                    modifier = Modifier.padding(top = 22.mpx).offset(x = (-12).mpx).focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(6.mpx),
                    verticalAlignment = Alignment.Top,
                ) {
                    // scheduleFocus is only attached while a next entry exists, so the caller can
                    // move focus here only in that case.
                    LiveScheduleItem(
                        p = next, accentTime = true, onClick = { onOpenProgramme(next) },
                        modifier = Modifier.focusRequester(scheduleFocus).onPreviewKeyEvent {
                            // The preview handler runs before the item's own key handling. Only
                            // KeyDown for Left is consumed, and returning true stops the default
                            // focus move; every other event returns false and passes through.
                            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) {
                                onBackToList(); true
                            } else false
                        },
                    )
                    // The upcoming item has no key handler, so Left from it uses the default focus
                    // movement instead of onBackToList.
                    upcoming?.let { LiveScheduleItem(p = it, accentTime = false, onClick = { onOpenProgramme(it) }) }
                }
            }
        }
    }
}
