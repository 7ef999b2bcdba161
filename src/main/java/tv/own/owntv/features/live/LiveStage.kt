/*
 * Draws the Live TV screen's header and the channel rows under it for the stage layout. LiveHeader
 * puts a fixed title beside the current category, an optional back chevron and a pluralised
 * channel count. LiveStageRow lays out each channel in a fixed-height StageRow: an optional
 * number, the name with an optional playlist chip, a programme line shown only while the row is
 * focused, then the favourite mark, the resolution and an optional trailing slot. Focus, click and
 * long-click go straight to the caller's callbacks.
 */
package tv.own.owntv.features.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.displayLogoUrl
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.ProviderName
import tv.own.owntv.core.parser.EpgDetails
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.home.timeLeftText
import tv.own.owntv.player.ExoPreviewSurface
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.components.trapVerticalFocusExit
import tv.own.owntv.ui.format.rememberSystemTimeFormatter
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageGroupLabel
import tv.own.owntv.ui.stage.StageLiveBadge
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.StageSheetItem
import tv.own.owntv.ui.stage.StageSpecChip
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.stage.shownColor
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.stage.stageSelectedBar
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.mpxSp
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageShadow
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

/**
 * OpenType feature tag for tabular figures. It is applied to the channel number so every digit
 * takes the same width and numbers of different lengths line up in the right-aligned column.
 */
private val Tabular = "tnum"

// Keeps the focused item away from the viewport edges by a margin of up to half the spare space.
val EdgeScrollSpec: BringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val room = size.coerceAtMost((containerSize - size).coerceAtLeast(0f) / 2f)
        val lead = offset - room
        val trailing = offset + size + room - containerSize
        return when {
            lead >= 0f && trailing <= 0f -> 0f
            lead < 0f || size > containerSize -> lead
            else -> trailing
        }
    }
}

/**
 * Header row: the large title on the left, with the category and the channel count beside it.
 */
@Composable
fun LiveHeader(category: String, count: Int, showChevron: Boolean, modifier: Modifier = Modifier) {
    // Bottom alignment sets the smaller category line level with the foot of the 46-size title,
    // not with its centre.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(22.mpx), verticalAlignment = Alignment.Bottom) {
        Text(
            text = stringResource(R.string.common_nav_live_tv),
            modifier = Modifier,
            color = StageColors.text,
            style = stageText(46, 800, (-1).mpxSp),
            textAlign = null,
            lineHeight = TextUnit.Unspecified,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1,
            minLines = 1,
        )
        // The 3-unit bottom padding lifts the category line slightly above the shared bottom edge.
        Row(modifier = Modifier.padding(bottom = 3.mpx), horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
            if (showChevron) {
                OwnTVIcon(icon = OwnTVIcon.CHEVRON_LEFT, tint = StageColors.muted, modifier = Modifier.size(20.mpx))
            }
            // weight with fill = false lets the category take only the width it needs. It still
            // shrinks and ellipsizes when long, so the count after it stays visible.
            Text(
                text = category,
                modifier = Modifier.weight(1f, fill = false),
                color = stageAccent.accent,
                style = stageText(20, 700),
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
            // count is passed twice: first to choose the plural form, then as the format argument
            // shown in the text. For example, a count of 1 selects the singular form.
            Text(
                text = "· " + pluralStringResource(R.plurals.content_live_channel_count, count, count),
                modifier = Modifier,
                color = StageColors.muted,
                style = stageText(20, 500),
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
        }
    }
}

/**
 * Renders one channel entry whose controls all sit inside the StageRow slot. The slot's focused
 * flag drives the chip selection and the programme line.
 */
@Composable
fun LiveStageRow(
    channel: ChannelEntity,
    name: ProviderName,
    now: XtEpgEntry?,
    nowTitle: String?,
    isFavorite: Boolean,
    showNumber: Boolean,
    mark: PlaylistMark?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Read the clock once per composed row.
    val currentProgramme = currentLiveProgramme(now, System.currentTimeMillis())
    StageRow(
        onClick = onClick,
        height = 84.mpx,
        modifier = modifier.fillMaxWidth().onFocusChanged { if (it.hasFocus) onFocus() },
        onLongClick = onLongClick,
    ) { focused ->
        if (showNumber) {
            // A fixed 62-unit, end-aligned column keeps the numbers right-aligned across rows.
            Text(
                text = channel.number.toString(),
                modifier = Modifier.padding(start = 8.mpx).width(62.mpx),
                color = StageColors.faint,
                style = stageText(21, 600, 1.mpxSp).copy(fontFeatureSettings = Tabular),
                textAlign = TextAlign.End,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
        } else {
            // Without numbers, a 20-unit gap keeps the name off the row's left edge.
            Spacer(modifier = Modifier.width(20.mpx))
        }
        // weight(1f) gives the text column all the space left between the number and the trailing
        // icons.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.mpx), verticalAlignment = Alignment.CenterVertically) {
                // The name's weight pushes the playlist chip to the end of the line, so long names
                // ellipsize before reaching the chip.
                Text(
                    text = name.name,
                    modifier = Modifier.weight(1f),
                    color = StageColors.text,
                    style = stageText(22, 700),
                    textAlign = null,
                    lineHeight = TextUnit.Unspecified,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                    maxLines = 1,
                    minLines = 1,
                )
                // The chip appears only when mark is non-null, and it is drawn selected while the
                // row is focused.
                mark?.let { PlaylistChip(label = it.label, lang = it.lang, colorValue = it.colorValue, selected = focused) }
            }
            // The subtitle appears only on the focused row and only when currentProgramme is
            // non-null. The text shown is nowTitle, not currentProgramme, and it falls back to
            // empty text when nowTitle is null.
            if (focused) {
                currentProgramme?.let {
                    Text(
                        text = nowTitle.orEmpty(),
                        modifier = Modifier,
                        color = StageColors.muted,
                        style = stageText(16, 500),
                        textAlign = null,
                        lineHeight = TextUnit.Unspecified,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true,
                        maxLines = 1,
                        minLines = 1,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
            // When the channel is not a favourite, an empty Box takes the heart's place, so the
            // 12-unit spacing still comes before the resolution text.
            if (isFavorite) {
                OwnTVIcon(icon = OwnTVIcon.HEART_FILLED, tint = StageColors.like, modifier = Modifier.size(20.mpx))
            } else {
                Box(modifier = Modifier)
            }
            // Shows empty text when the channel has no resolution.
            Text(
                text = channel.resolution.orEmpty(),
                modifier = Modifier,
                color = StageColors.faint,
                style = stageText(20, 500),
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
            // Optional content from the caller, placed last, after the resolution.
            trailing?.invoke()
        }
    }
}

/*
 * Draws one live-channel row inside a caller's Row: an optional channel number, a logo plate, a
 * column with the name, programme line and progress bar, then trailing items. The focused flag
 * only switches colours between the focused and normal palettes. Programme details come from
 * currentProgramme while now is set, and from nowTitle otherwise. The middle column takes weight
 * 1f, so it fills the space left over and the trailing items stay at the row's end.
 */

// Content of one channel row inside the stage row: number, logo, name, programme line and
// trailing items.
@Composable
private fun RowScope.LiveChannelRow(
    channel: ChannelEntity,
    name: ProviderName,
    now: XtEpgEntry?,
    currentProgramme: XtEpgEntry?,
    nowTitle: String?,
    showNumber: Boolean,
    isFavorite: Boolean,
    mark: PlaylistMark?,
    focused: Boolean,
    trailing: (@Composable () -> Unit)? = null,
) {
    // ── number ──────────────────────────────────────────────────────────
    if (showNumber) {
        // A null number still renders an empty 50.mpx cell, so logos line up with numbered rows.
        // End alignment plus tabular digits keeps numbers like 7 and 107 flush right.
        Text(channel.number?.toString() ?: "", modifier = Modifier.width(50.mpx), color = if (focused) stageTone(Color(0xFFE6F2EE), StageColors.fxLine) else StageColors.dim, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(20,600).copy(fontFeatureSettings = Tabular, textAlign = TextAlign.End))
    }

    // ── small logo ──────────────────────────────────────────────────────
    LivePlate(channel.displayLogoUrl, 76.mpx, 54.mpx)

    // ── name + programme ────────────────────────────────────────────────
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Truncated to one line so a long name cannot push the trailing items out of the row.
        Text(name.name, color = if (focused) StageColors.fxText else StageColors.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(22,700))

        // When now is non-null but currentProgramme is null, title is null and no programme line
        // appears, even if nowTitle is set. nowTitle is used only when now is null.
        val title = if (now != null) currentProgramme?.title else nowTitle
        if (title != null) {
            // Time left comes only from currentProgramme, so a title taken from nowTitle never
            // gets a time suffix.
            val timeLeft = currentProgramme?.let { timeLeftText(minutesLeft(it)) }
            Spacer(Modifier.height(2.mpx))
            Text(buildAnnotatedString {
                append(title)
                // The " · time" suffix uses the title's base colour at 60% alpha, so it reads as
                // secondary within the same single line.
                if (timeLeft != null) withStyle(SpanStyle(color = (if (focused) StageColors.fxLine else StageColors.muted).copy(alpha = 0.60f))) { append(" · $timeLeft") }
            }, color = if (focused) StageColors.fxLine else StageColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(17, 400))
        }
        // Progress bar under the programme
        if (currentProgramme != null) {
            // The bar depends only on currentProgramme, not on title, so it can appear even when
            // the programme has no title.
            Spacer(Modifier.height(8.mpx))
            StageProgress(progress = progressOf(currentProgramme), modifier = Modifier.width(300.mpx), playing = true)
        }
    }

    // ── tags ───────────────────────────────────────────────────────────
    if (trailing != null) {
        // A supplied trailing slot replaces the whole default group of tags and icons.
        trailing()
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.mpx), verticalAlignment = Alignment.CenterVertically) {
            // Defaults are drawn in a fixed order: provider tags, catch-up icon, favourite icon,
            // then playlist mark, each shown only when its condition holds.
            name.tags.forEach { StageTag(it) }
            if (channel.catchup) OwnTVIcon(OwnTVIcon.REWIND, StageColors.dim, modifier = Modifier.size(22.mpx))
            if (isFavorite) OwnTVIcon(OwnTVIcon.FAVORITE, tint = stageAccent.accent, modifier = Modifier.size(22.mpx), filled = true)
            if (mark != null) StagePlaylistMark(mark)
        }
    }
}

/*
 * Renders a live channel's logo plate and builds text and numbers for the programme now airing.
 * The programme's figures come from its start and stop times (ms) and the system clock at call
 * time. The remaining minutes and the elapsed share are plain functions. The details line is
 * composable because it needs string resources and the system time formatter.
 */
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

/*
 * Renders the live channel pane from the preview engine's two flows and the caller's EPG data,
 * with the picture on top and the programme facts below. The engine state decides which layers the
 * 16:9 box stacks, drawn in child order: logo fallback, player surface, spinner, fade, ring, then
 * overlays for the channel and the single-stream hint. The facts column reads nowNext: the current
 * programme, then a focus group holding the next and first upcoming entries. The caller owns
 * scheduleFocus, which is attached to the next entry, and gets onBackToList when Left is pressed
 * there.
 */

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
                    imageUrl = channel.displayLogoUrl, modifier = Modifier.size(288.mpx),
                    frameColor = Color.Transparent, placeholder = {},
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
                        entry = next, accentTime = true, onClick = { onOpenProgramme(next) },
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
                    upcoming?.let { LiveScheduleItem(entry = it, accentTime = false, onClick = { onOpenProgramme(it) }) }
                }
            }
        }
    }
}

/*
 * Provides the live-TV stage UI pieces: a focusable one-line schedule row, and a composable that
 * turns rail items and counts into category entries plus a heading. The row colours its bold start
 * time by focus first, then by accentTime, and its title by the same precedence.
 * liveCategoryEntries hands the rail data and localized labels to a remembered
 * LiveCategoryPresenter on a background dispatcher. It drops any result built for an older rail
 * list, so callers get an empty list until a matching presentation arrives.
 */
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
    val focusAccent = stageAccent

    StageSurface(
        onClick = onClick,
        radius = 12.mpx,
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
                modifier = Modifier.padding(horizontal = 12.mpx, vertical = 6.mpx),
            )
        },
    )
}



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
        // present runs on Dispatchers.Default so composition never waits on it.
        value = withContext(Dispatchers.Default) {
            presenter.present(railItems, railCounts, strings)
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

/*
 * Renders the live-TV category list, optionally inside a titled glass sheet, with a search query
 * that narrows the rows by label. The query lives in local state unless the caller supplies one.
 * The list of matching indices drives a parallel list of focus requesters, kept per entry key. Two
 * effects move focus: one follows the selected row while the list holds focus, the other answers
 * an explicit focus request and then reports back. Back clears the search first, Right hands off
 * to the channel list, and drawing is left to LiveCategoriesContent under an edge-scrolling
 * bring-into-view spec.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LiveCategories(
    entries: List<LiveCategoryEntry>,
    selectedIndex: Int,
    roundRobin: Boolean = false,
    groupsHeading: String,
    sheet: Boolean,
    listState: LazyListState,
    onSelect: (Int) -> Unit,
    onLongSelect: (Int) -> Unit,
    onNavigateRight: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    focusRowIndex: Int? = null,
    onRowFocused: () -> Unit = {},
    onRowFocus: (Int) -> Unit = {},
    sheetTitle: String = stringResource(R.string.content_category_browser_title),
    sheetHint: String = stringResource(R.string.common_nav_live_tv),
    searchQuery: String? = null,
    onSearchQueryChange: ((String) -> Unit)? = null,
    onSearchEditingChange: (Boolean) -> Unit = {},
) {
    // Read only when searchQuery is null; once the caller passes a query, this state is ignored.
    val localQuery = remember { mutableStateOf("") }
    val query = searchQuery ?: localQuery.value
    // Edits go to the caller's callback when one is given, otherwise into localQuery. The lambda
    // is remembered so the fallback keeps one identity across recompositions.
    val setQuery: (String) -> Unit =
        onSearchQueryChange ?: remember<(String) -> Unit> { { localQuery.value = it } }

    // The visible rows: all indices when the query is blank, else a case-insensitive
    // substring match on the label. [selectedIndex]/[focusRowIndex] are mapped onto this list.
    val visible =
        remember(entries, query) {
            // The query is trimmed before matching. For example, " news " with labels ["Sport",
            // "World News"] yields [1].
            val q = query.trim()
            if (q.isEmpty()) {
                entries.indices.toList()
            } else {
                entries.indices.filter { entries[it].label.contains(q, ignoreCase = true) }
            }
        }

    // FocusRequesters keyed by the entry's key, so a row keeps its focus target across
    // filtering; keys no longer present in [entries] are dropped.
    val focusers = remember { HashMap<Any, FocusRequester>() }
    // Used as a remember key, and List equality compares contents, so rowFocusers is rebuilt only
    // when the keys themselves change.
    val entryKeys = entries.map { it.item.key }
    val rowFocusers =
        remember(entryKeys, visible) {
            // Requesters whose keys left entries are pruned. With an empty entries list the map is
            // left as it is. The result is parallel to visible: rowFocusers[pos] belongs to
            // entries[visible[pos]].
            val keep = entries.map { it.item.key }.toHashSet()
            if (keep.isNotEmpty()) focusers.keys.retainAll(keep)
            visible.map { entryIndex -> focusers.getOrPut(entries[entryIndex].item.key) { FocusRequester() } }
        }
    // Focus target of the category search field.
    val searchFocusRequester = remember { FocusRequester() }
    // True while the category search field is being edited.
    val categorySearchEditing = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Whether the list currently holds focus.
    val hasFocus = remember { mutableStateOf(false) }

    // While the list has focus, keep the selected row scrolled into view and focused.
    LaunchedEffect(selectedIndex) {
        // pos is the row's place in visible, not in entries, and the scroll target is pos + 1. For
        // example, selectedIndex 7 with visible [2, 5, 7] gives pos 2 and a scroll to item 3.
        // hasFocus is read once at launch, so a selection change while unfocused does nothing.
        val pos = visible.indexOf(selectedIndex)
        if (hasFocus.value && pos >= 0) {
            runCatching { listState.scrollToItem(pos + 1) }
            // Waiting one frame lets the scrolled-to row compose before its requester is asked for
            // focus. runCatching absorbs the failure if it is still not attached.
            withFrameNanos { }
            runCatching { rowFocusers[pos].requestFocus() }
        }
    }

    // Moves focus to the requested row, then reports it through [onRowFocused].
    LaunchedEffect(focusRowIndex, visible) {
        // Relaunches when the request or the filter changes. onRowFocused runs on every non-null
        // path, including when the row is filtered out, so the caller can always clear its
        // request.
        val target = focusRowIndex
        if (target == null) return@LaunchedEffect
        val pos = visible.indexOf(target)
        if (pos < 0) {
            onRowFocused()
            return@LaunchedEffect
        }
        // Try to focus the row directly; if that fails, scroll to it and retry after a frame.
        val focused = runCatching { rowFocusers[pos].requestFocus() }.getOrDefault(false)
        if (!focused) {
            runCatching { listState.scrollToItem(pos + 1) }
            withFrameNanos { }
            runCatching { rowFocusers[pos].requestFocus() }
        }
        onRowFocused()
    }

    // Back clears the category search first while the list has focus.
    BackHandler(enabled = hasFocus.value && query.isNotEmpty()) {
        // The query is cleared first; the list is then scrolled to its top and, after a frame,
        // focus moves to the search field.
        setQuery("")
        coroutineScope.launch {
            runCatching { listState.scrollToItem(0) }
            withFrameNanos { }
            runCatching { searchFocusRequester.requestFocus() }
        }
    }

    // Index within entries of the first Folder or Custom key, or -1 if there is none. It is passed
    // down together with groupsHeading.
    val firstGroup = entries.indexOfFirst { it.item.key is LiveKey.Folder || it.item.key is LiveKey.Custom }
    // Right (key down) opens the channel list and consumes the event.
    val rightKey =
        Modifier.onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) {
                onNavigateRight()
                true
            } else {
                false
            }
        }
    val accent = stageAccent

    // In sheet mode the glass background and padding are appended to the caller's modifier.
    // Otherwise the caller's modifier is used unchanged.
    Column(
        modifier = modifier.then(if (sheet) Modifier.stageGlass(StageRadii.sheet, true).padding(horizontal = 16.mpx, vertical = 26.mpx) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (sheet) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.mpx, end = 14.mpx, bottom = 16.mpx),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight with fill = false lets a long title shrink and ellipsize, so the hint
                // keeps its space.
                Text(
                    sheetTitle,
                    modifier = Modifier.weight(1f, fill = false),
                    color = StageColors.text,
                    style = stageText(26, 800),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(sheetHint, modifier = Modifier.padding(start = 16.mpx), color = StageColors.muted, style = stageText(17, 400), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Rows brought into view by focus inside the content scroll by this spec, not by the
        // default one.
        CompositionLocalProvider(LocalBringIntoViewSpec provides EdgeScrollSpec) {
            LiveCategoriesContent(focusRequester, visible, selectedIndex, rowFocusers, coroutineScope, listState, onSearchEditingChange, onRowFocus, sheet, roundRobin, query, rightKey, setQuery, entries, firstGroup, groupsHeading, accent, onSelect, onLongSelect, hasFocus, searchFocusRequester, categorySearchEditing)
        }
    }
}

// =============================================================================
//   C A T E G O R I E S   C O L U M N
// =============================================================================
//
//  A lazy list of category rows whose first entry is the search slot at scroll
//  position zero. The list traps vertical focus exit so D-pad can never drift
//  out of the column, and entering the list lands on the selected row.
// =============================================================================
@Composable
private fun ColumnScope.LiveCategoriesContent(
    focusRequester: FocusRequester?,
    visible: List<Int>,
    selectedIndex: Int,
    rowFocusers: List<FocusRequester>,
    scope: CoroutineScope,
    listState: LazyListState,
    onSearchEditingChange: (Boolean) -> Unit,
    onRowFocus: (Int) -> Unit,
    sheet: Boolean,
    roundRobin: Boolean,
    query: String,
    rightKey: Modifier,
    setQuery: (String) -> Unit,
    entries: List<LiveCategoryEntry>,
    firstGroup: Int,
    groupsHeading: String,
    accent: StageAccent,
    onSelect: (Int) -> Unit,
    onLongSelect: (Int) -> Unit,
    hasFocus: MutableState<Boolean>,
    searchFocus: FocusRequester,
    categorySearchEditing: MutableState<Boolean>,
) {
    //  Scrolling viewport — both the search slot AND the groups list
    //  sit INSIDE the same LazyColumn so the field scrolls out of view
    //  as soon as D-pad moves below it.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { hasFocus.value = it.hasFocus }
            .focusProperties { onEnter = {
                val pos = visible.indexOf(selectedIndex)
                val target = if (pos >= 0 && pos < rowFocusers.size) rowFocusers[pos] else searchFocus
                val landed = runCatching { target.requestFocus() }.getOrDefault(false)
                // The row may not be composed yet: bring it into view, then retry.
                if (!landed) scope.launch { scrollToItemAndFocus(listState, pos, target) }
            } }
            .trapVerticalFocusExit()
            .focusGroup(),
        state          = listState,
        contentPadding = PaddingValues(start = 4.mpx, top = 4.mpx, end = 4.mpx, bottom = 8.mpx),
    ) {
        // ---- SEARCH SLOT ----
        item(key = "__search__") {
            val roundRobinKeys = RoundRobinKeyHandler(roundRobin, visible, scope, categorySearchEditing, listState, rowFocusers)
            StageSearchField(
                value         = query,
                onValueChange = setQuery,
                placeholder   = stringResource(R.string.content_search_categories).trimEnd(),
                modifier      = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (if (sheet) 8 else 0).mpx,
                        end = (if (sheet) 8 else 0).mpx,
                        bottom = (if (sheet) 14 else 16).mpx,
                    )
                    .focusRequester(searchFocus)
                    .onPreviewKeyEvent { ev ->
                        // While typing, the arrows belong to the text field. Round-robin wraps
                        // both ways; otherwise Down goes to the first row.
                        if (roundRobinKeys(ev)) return@onPreviewKeyEvent true
                        if (ev.type != KeyEventType.KeyDown || categorySearchEditing.value) return@onPreviewKeyEvent false
                        if (ev.key == Key.DirectionDown && visible.isNotEmpty()) {
                            scope.launch { scrollToItemAndFocus(listState, 0, rowFocusers.first()) }
                            true
                        } else false
                    }
                    .then(if (query.isEmpty()) rightKey else Modifier),
                height            = (if (sheet) 54 else 48).mpx,
                horizontalPadding = (if (sheet) 16 else 15).mpx,
                cornerRadius      = if (sheet) 16.mpx else 18.mpx,
                onEditingChange   = { active ->
                    categorySearchEditing.value = active
                    onSearchEditingChange(active)
                },
            )
        }

        // ---- GROUP ROWS ----
        items(
            count = visible.size,
            key   = { pos -> entries[visible[pos]].item.key.toString() },
        ) { pos ->
            LiveCategoryRow(
                pos, visible, entries, firstGroup, query, sheet, groupsHeading, rowFocusers, rightKey, roundRobin,
                scope, listState, onRowFocus, selectedIndex, onSelect, onLongSelect, searchFocus, accent,
            )
        }
    }

    // A search that matches nothing offers a way back to the full list.
    if (visible.isEmpty() && query.isNotEmpty()) {
        StageButton(
            text     = stringResource(R.string.common_clear_search),
            onClick  = {
                setQuery("")
                scope.launch { scrollToTopAndFocusSearch(listState, searchFocus) }
            },
            primary  = false,
            height   = 34.mpx,
        )
    }
}

/*
 * Draws one row of the live category list inside a lazy list and wires its focus and key handling.
 * The row turns its visible position into an entry index, may draw the groups heading, and then
 * builds a single modifier for focus, keys and focus reporting. That modifier goes to either the
 * sheet item or the column item. Position drives focus and up/down navigation, while the entry
 * index drives selection, callbacks and content.
 */
/**
 * One row of the live category list: the groups heading in front of the first
 * group (only while no query is typed), then the entry itself, drawn as a sheet
 * item or as a column item.
 */
@Composable
private fun LazyItemScope.LiveCategoryRow(
    pos: Int,
    visible: List<Int>,
    entries: List<LiveCategoryEntry>,
    firstGroup: Int,
    query: String,
    sheet: Boolean,
    groupsHeading: String,
    rowFocusers: List<FocusRequester>,
    rightKey: Modifier,
    roundRobin: Boolean,
    scope: CoroutineScope,
    listState: LazyListState,
    onRowFocus: (Int) -> Unit,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onLongSelect: (Int) -> Unit,
    searchFocus: FocusRequester,
    accent: StageAccent,
) {
    // Position and index differ once the list is filtered, e.g. pos 0 with visible [3, 5] reads
    // entries[3].
    val index = visible[pos]
    val entry = entries[index]
    Column {
        // A nonblank query hides the heading even when the firstGroup entry is still visible.
        if (index == firstGroup && query.isBlank()) {
            if (sheet) {
                StageGroupLabel(groupsHeading, true)
            } else {
                Text(
                    groupsHeading,
                    style = stageText(12.5f, 800, 0.13.em), color = StageColors.dim,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 14.mpx, top = 8.mpx, bottom = 8.mpx),
                )
            }
        }

        // rowFocusers is indexed by position, so it must hold at least visible.size requesters;
        // onFocusChanged reports the entry index, not the position.
        val rowModifier = Modifier
            .focusRequester(rowFocusers[pos])
            .then(rightKey)
            .onPreviewKeyEvent(
                remember(roundRobin, pos, visible, scope, listState) {
                    { event: KeyEvent ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only KeyDown is handled, so key-up events pass through untouched.
                            false
                        } else if (event.key == Key.DirectionUp && pos == 0) {
                            // Above the first row: wrap to the end, or hand focus back to the search field.
                            if (roundRobin) {
                                // Round-robin Up on the first row scrolls to the last visible
                                // position, e.g. lastIndex 4 for five rows; it only scrolls and
                                // does not request focus.
                                scope.launch { listState.scrollToItem(visible.lastIndex) }
                            } else {
                                // Without round-robin, Up from the top row moves focus to the
                                // search field.
                                searchFocus.requestFocus()
                            }
                            // Consuming the key keeps default focus search from also acting on it.
                            true
                        } else if (event.key == Key.DirectionDown && pos == visible.lastIndex && roundRobin) {
                            // Down wraps to position 0 only on the last row and only in
                            // round-robin mode; otherwise it falls through to the default
                            // handling.
                            scope.launch { listState.scrollToItem(0) }
                            true
                        } else {
                            // Other keys and directions are not consumed.
                            false
                        }
                    }
                },
            )
            .onFocusChanged(
                remember(onRowFocus, index) {
                    { state: FocusState ->
                        if (state.hasFocus) onRowFocus(index)
                    }
                },
            )
        // Selection compares entry indices, so it stays with the same entry whatever its position
        // after filtering.
        val selected = index == selectedIndex

        // Both branches receive the same rowModifier, so focus and key behaviour match in either
        // layout.
        if (sheet) {
            // The count text appears only when entry.count is non-null, and the mark slot only
            // when entry.mark is set.
            StageSheetItem(
                entry.label,
                remember(onSelect, index) { { onSelect(index) } },
                rowModifier,
                entry.icon,
                entry.count?.let { formatCount(it) },
                selected,
                remember(onLongSelect, index) { { onLongSelect(index) } },
                2,
                if (entry.name?.tags.isNullOrEmpty()) {
                    // A null slot means no tags; the !! below relies on this check, and focused
                    // tags use the accent's onAccent colour.
                    null
                } else {
                    { focused ->
                        entry.name!!.tags.forEach { tag ->
                            StageTag(tag, if (focused) accent.onAccent else null)
                        }
                    }
                },
                entry.mark?.let { mark -> { _ -> StagePlaylistMark(mark) } },
            )
        } else {
            // Click and long-click pass the entry index, exactly as the sheet branch does.
            LiveColumnItem(
                entry,
                selected,
                remember(onSelect, index) { { onSelect(index) } },
                remember(onLongSelect, index) { { onLongSelect(index) } },
                rowModifier,
            )
        }
    }
}

/*
 * Draws one clickable row of the live category column as a StageSurface holding a Row that starts
 * with a small rounded marker. Selection is shown twice: stageSelectedBar on the surface for the
 * selected row only, and a tinted marker when the row is selected or has focus, using the focus
 * flag StageSurface passes to its content.
 */
// One category row in the live column; the selected row gets the accent bar.
@Composable
private fun LiveColumnItem(
    entry: LiveCategoryEntry,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so the selected bar and the marker share the same accent.
    val acc = stageAccent
    val radius = 15.mpx
    val content = remember(acc, entry, selected) { liveColumnItemContent(acc, entry, selected) }
    // Full width, a 2 mpx gap below, and at least 52 mpx tall, though taller content can still
    // grow the row.
    val rowMod = modifier
        .fillMaxWidth()
        .padding(bottom = 2.mpx)
        .heightIn(min = 52.mpx)
    StageSurface(
        onClick = onClick,
        radius,
        modifier = rowMod.then(
            if (selected) Modifier.stageSelectedBar(acc.accent, 14.mpx) else Modifier,
        ),
        onLongClick = onLongClick,
    ) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.mpx, vertical = 9.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val accentBar = 4.mpx
            Box(
                Modifier
                    .width(accentBar)
                    .height(20.mpx)
                    .clip(RoundedCornerShape(4.mpx))
                    .background(
                        if (selected || focused) {
                            // At 35% alpha the marker stays softer than the full-strength selected
                            // bar.
                            acc.accent.copy(alpha = 0.35f)
                        } else {
                            // Transparent rather than absent, so the 4 mpx slot stays reserved and
                            // the row's content does not shift when focus or selection changes.
                            Color.Transparent
                        },
                    ),
            )
            // An 8 mpx gap after the marker.
            Spacer(Modifier.width(8.mpx))
            Box(Modifier.weight(1f)) { content(focused) }
        }
    }
}

/*
 * Builds the lambda that a surface calls to draw one live-category row, with the focus state
 * passed in so one lambda draws both focused and unfocused looks. The accent gives the colors.
 * When focused, every part uses onAccent. Otherwise each part falls back to its own muted, dim or
 * selected color. The icon, tags, count and mark are drawn only when the entry has them.
 */
// Surface content of a LiveColumnItem row: icon, label with tags, count and playlist mark.
private fun liveColumnItemContent(
    accent: StageAccent,
    entry: LiveCategoryEntry,
    selected: Boolean,
): @Composable BoxScope.(focused: Boolean) -> Unit = { focused ->
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.mpx, vertical = 7.mpx),
        horizontalArrangement = Arrangement.spacedBy(12.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A focused row draws all of its content in the accent's on-color.
        val tint: Color? = if (focused) accent.onAccent else null
        // A null icon adds no child, so spacedBy leaves no empty gap before the label.
        entry.icon?.let { icon ->
            OwnTVIcon(icon, tint ?: StageColors.muted, Modifier.size(20.mpx))
        }
        // weight(1f) gives the label column all width left over by the icon, count and mark, so
        // long labels wrap and ellipsize instead of pushing the count out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.mpx),
        ) {
            // Color priority runs focus tint first, then the accent when selected, then the toned
            // default.
            Text(
                entry.label,
                color = tint
                    ?: if (selected) accent.accent else stageTone(Color(0xFFCDD7D3), StageColors.itemText),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = stageText(18.5f, 600),
            )
            // A null name or an empty tag list gives no tag row at all.
            val tags = entry.name?.tags ?: emptyList()
            if (tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.mpx)) {
                    // Every tag gets the same tint, which is null unless the row is focused.
                    tags.forEach { StageTag(it, tint) }
                }
            }
        }
        entry.count?.let { count ->
            Text(
                formatCount(count),
                color = tint ?: StageColors.dim,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = stageText(15, 700),
            )
        }
        // RoundedCornerShape(50) rounds corners by 50 percent, so the 7-unit square draws as a
        // circle.
        entry.mark?.let { mark ->
            Box(Modifier.size(7.mpx).background(mark.shownColor, RoundedCornerShape(50)))
        }
    }
}
