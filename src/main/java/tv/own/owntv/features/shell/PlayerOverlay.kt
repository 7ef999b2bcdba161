/*
 * The player as the shell shows it: fullscreen with its control bar, docked in a corner as the mini
 * player, or as the audio-only bar. The composables take plain values and callbacks; the shell
 * hands them its view models' bound references.
 */
package tv.own.owntv.features.shell

import android.content.Context
import android.view.KeyEvent
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.features.live.CatchupJumpDialog
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.subtitles.SubtitleSearchScreen
import tv.own.owntv.player.AudioNowPlayingBar
import tv.own.owntv.player.DirectTuneResult
import tv.own.owntv.player.ExoPlaybackEngine
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.PlayItem
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** What the fullscreen overlay can do to a live channel: the live view model's bound references. */
internal class LiveOverlayActions(
    val zap: (Int) -> Unit,
    val previousChannel: () -> Unit,
    val goToLive: () -> Unit,
    val rewind: () -> Unit,
    val forward: () -> Unit,
    val scrub: (Int) -> Unit,
    val jumpOptions: () -> List<Int>,
    val jumpBackTo: (Int) -> Unit,
    val catchupWindowSec: () -> Int,
    val timeshiftGaps: () -> List<LongRange>,
    val resumeTimeshift: () -> Unit,
    val dismissTimeshiftResume: () -> Unit,
    val tuneByNumber: suspend (Int) -> DirectTuneResult,
    val toggleForceMpv: () -> Unit,
)

/**
 * Builds the overlay's action set from one live view model. Most entries are method references, so
 * each call reaches the view model's current state. The two timeshift-resume entries come from
 * helper functions instead.
 */
internal fun liveOverlayActions(liveVm: LiveViewModel) = LiveOverlayActions(
    zap = liveVm::zap,
    previousChannel = liveVm::previousChannel,
    goToLive = liveVm::goToLive,
    rewind = liveVm::rewindLive,
    forward = liveVm::forwardLive,
    scrub = liveVm::scrubLive,
    jumpOptions = liveVm::currentJumpOptions,
    jumpBackTo = liveVm::jumpBackTo,
    catchupWindowSec = liveVm::currentCatchupWindowSec,
    timeshiftGaps = liveVm::timeshiftGaps,
    resumeTimeshift = resumeTimeshiftAction(liveVm),
    dismissTimeshiftResume = dismissTimeshiftResumeAction(liveVm),
    tuneByNumber = liveVm::tuneByNumber,
    toggleForceMpv = liveVm::toggleForceMpv,
)

/** Where the local subtitle files are: the folder the subtitle service downloads into. */
internal fun localSubtitleDir(context: Context) = File(context.filesDir, "subtitles")

/**
 * Extensions are compared after lowercasing the file's extension, so "Film.SRT" is listed as well
 * as "film.srt".
 */
private val SUBTITLE_EXTENSIONS = setOf("srt", "vtt", "ass", "ssa", "ttml")

/** The subtitle files in [dir], by name. */
internal fun localSubtitleFiles(dir: File): List<File> =
    dir.listFiles { f -> f.isFile && f.extension.lowercase() in SUBTITLE_EXTENSIONS }.orEmpty().sortedBy { it.name }

/** The seconds the media keys move a live channel by. */
private const val SCRUB_SEC = 60

/** The digit a number key types, or null. */
private fun digitOf(code: Int): Int? = when (code) {
    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
    in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
    else -> null
}

/** The video of [engine]: ExoPlayer's on a surface; mpv draws none here, so it stays black. */
@Composable
internal fun PlayerVideo(engine: PlaybackEngine, modifier: Modifier = Modifier) {
    // The black background is all that shows when the engine is not ExoPlayer, since nothing else
    // is drawn inside the box.
    Box(modifier.background(Color.Black)) {
        if (engine is ExoPlaybackEngine) {
            // Keying on the engine instance means a new engine gets a fresh SurfaceView. The old
            // view is then released, which runs onRelease and detaches its surface from the engine
            // that owned it.
            key(engine) {
                // update attaches the surface to the engine. onRelease detaches it when the view
                // leaves the composition, so the engine is never left holding a dead surface.
                AndroidView(
                    factory = { SurfaceView(it) },
                    modifier = Modifier.fillMaxSize(),
                    update = { engine.attachSurface(it) },
                    onRelease = { engine.detachSurface(it) },
                )
            }
        }
    }
}

/**
 * The fullscreen player: the video, what plays and, live, its programme. With the bar hidden, live,
 * Up and the channel keys zap, Left/Right rewind and go forward, the media keys scrub, and digits
 * tune by number (OK or a pause ends the number; a number no channel has is said until the next
 * key); OK or Down shows the control bar, Back hides it. Play/Pause toggles the engine. The bar
 * holds play/pause, live's go-to-live, steps, jump back, previous channel and mpv switch (with the
 * archive window as a strip, its guide gaps dark), a film's subtitle search and engine switch, then
 * the local subtitle files, the mini player and audio only.
 */
@Composable
internal fun FullscreenPlayerOverlay(
    playing: PlayItem?,
    programmes: List<LiveProgramme>,
    engine: PlaybackEngine,
    live: LiveOverlayActions?,
    timeshiftStartMs: Long?,
    timeshiftResumeAt: Long?,
    forceMpv: Boolean,
    subtitleDir: File,
    onLoadSubtitle: (File) -> Unit,
    onToggleVodEngine: () -> Unit,
    onMiniPlayer: () -> Unit,
    onAudioOnly: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the control bar is shown. Toggling it moves focus (see the effect below) and changes
    // which keys the overlay handles itself.
    var controls by remember { mutableStateOf(false) }
    // The channel digits typed so far, at most four. An empty string means no number is being
    // entered.
    var typed by remember { mutableStateOf("") }
    // The number that the last direct tune found no channel for. It is cleared by the next key
    // down.
    var tuneFailure by remember { mutableStateOf<Int?>(null) }
    var showJump by remember { mutableStateOf(false) }
    var showSubtitleSearch by remember { mutableStateOf(false) }
    var showLocalSubtitles by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val selfFocus = remember { FocusRequester() }
    val barFocus = remember { FocusRequester() }
    // Drives the play/pause pill's label, so the label follows the engine's state and not the last
    // key pressed.
    val playingNow by engine.playing.collectAsStateWithLifecycle()
    // Read once per composition. The position, the behind-live text, the strip and the jump dialog
    // all measure against this same instant.
    val now = System.currentTimeMillis()
    // While timeshifted, the wall-clock time on screen is the timeshift start plus the engine
    // position. For example, a start of 20:00 and a position of 300_000 ms give 20:05. Otherwise
    // it is now.
    val atMs = timeshiftStartMs?.let { it + engine.positionMs() } ?: now
    // The stop time is exclusive, so at a programme's stop time the next programme is chosen.
    val programme = programmes.firstOrNull { atMs in it.startMs until it.stopMs }

    // Does nothing unless the typed text parses as a number. A NotFound result keeps its number
    // for the message; any other result clears it. The typed text is always emptied afterwards.
    suspend fun tune() {
        val number = typed.toIntOrNull() ?: return
        val result = live?.tuneByNumber?.invoke(number)
        tuneFailure = (result as? DirectTuneResult.NotFound)?.number
        typed = ""
    }
    // Restarts on every change to typed, so the two-second wait counts from the last digit. Typing
    // 1 then 2 within two seconds tunes 12 once. Clearing typed restarts the effect, which then
    // returns at once.
    LaunchedEffect(typed) {
        if (typed.isEmpty()) return@LaunchedEffect
        delay(2_000)
        tune()
    }
    // When the bar is shown, focus goes to its first pill; when it is hidden, focus returns to the
    // overlay box so the key handler below gets arrow keys again. requestFocus throws if its
    // requester is not attached yet, and runCatching keeps that from crashing.
    LaunchedEffect(controls) {
        runCatching { if (controls) barFocus.requestFocus() else selfFocus.requestFocus() }
    }
    // Back only hides the bar. With the bar hidden, Back goes on to whatever handles it outside
    // this overlay.
    BackHandler(enabled = controls) { controls = false }

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Any key down clears a not-found message, so the message lasts until the next
                // key.
                tuneFailure = null
                val digit = digitOf(e.key.nativeKeyCode)
                // Digits are taken only on a live channel. For a film they fall through to the key
                // handling below and are not consumed.
                if (digit != null && live != null) {
                    // Keeps the last four digits: typing 1, 2, 3, 4, 5 leaves "2345".
                    typed = (typed + digit).takeLast(4)
                    return@onPreviewKeyEvent true
                }
                when (e.key) {
                    Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> engine.togglePlayPause()
                    // The zap and scrub calls return Unit, which is never null. The elvis branch
                    // only runs when there is no live channel, and it leaves the key unconsumed.
                    Key.ChannelUp -> live?.zap?.invoke(1) ?: return@onPreviewKeyEvent false
                    Key.ChannelDown -> live?.zap?.invoke(-1) ?: return@onPreviewKeyEvent false
                    Key.MediaRewind -> live?.scrub?.invoke(-SCRUB_SEC) ?: return@onPreviewKeyEvent false
                    Key.MediaFastForward -> live?.scrub?.invoke(SCRUB_SEC) ?: return@onPreviewKeyEvent false
                    else -> when {
                        // While the bar is shown, arrows and OK pass through to the focused pill.
                        // Media, channel and digit keys were already handled above.
                        controls -> return@onPreviewKeyEvent false
                        // OK with a pending number tunes at once instead of waiting out the delay.
                        // It runs in the scope because tune suspends.
                        e.key == Key.DirectionCenter || e.key == Key.Enter ->
                            if (typed.isNotEmpty()) scope.launch { tune() } else controls = true
                        e.key == Key.DirectionDown -> controls = true
                        e.key == Key.DirectionUp -> live?.zap?.invoke(1) ?: return@onPreviewKeyEvent false
                        e.key == Key.DirectionLeft -> live?.rewind?.invoke() ?: return@onPreviewKeyEvent false
                        e.key == Key.DirectionRight -> live?.forward?.invoke() ?: return@onPreviewKeyEvent false
                        else -> return@onPreviewKeyEvent false
                    }
                }
                // Every branch that did not return false handled the key, so it is consumed here.
                true
            }
            .focusRequester(selfFocus)
            .focusable(),
    ) {
        PlayerVideo(engine, Modifier.fillMaxSize())
        // The failure message takes priority over the number being typed.
        if (typed.isNotEmpty() || tuneFailure != null) {
            Text(
                tuneFailure?.let { stringResource(R.string.overlay_no_channel, it) } ?: stringResource(R.string.overlay_tune_number, typed),
                color = StageColors.text,
                style = stageText(34, 800),
                modifier = Modifier.align(Alignment.TopEnd).padding(48.mpx).stageGlass(20.mpx).padding(18.mpx),
            )
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(48.mpx),
            verticalArrangement = Arrangement.spacedBy(8.mpx),
        ) {
            Text(stringResource(R.string.shell_now_playing), color = StageColors.muted, style = stageText(17, 600))
            Text(playing?.title.orEmpty(), color = StageColors.text, style = stageText(30, 800), maxLines = 1)
            programme?.let { Text(it.title, color = StageColors.body, style = stageText(20, 600), maxLines = 1) }
            if (timeshiftStartMs != null) {
                // Minutes behind live, truncated: 150_000 ms behind shows 2.
                Text(
                    stringResource(R.string.overlay_behind_live, ((now - atMs) / 60_000).toInt()),
                    color = StageColors.muted,
                    style = stageText(17, 600),
                )
            }
            if (controls) {
                // Zero when there is no live channel or no archive window. The strip is then left
                // out, and live is non-null whenever windowSec is positive.
                val windowSec = live?.catchupWindowSec?.invoke() ?: 0
                if (windowSec > 0) TimeshiftStrip(windowSec, live!!.timeshiftGaps(), atMs, now)
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.mpx),
                ) {
                    // The focus requester sits on the first pill, so showing the bar focuses
                    // play/pause.
                    StagePill(
                        stringResource(if (playingNow) R.string.player_pause else R.string.player_play),
                        engine::togglePlayPause,
                        Modifier.focusRequester(barFocus),
                    )
                    if (live != null) {
                        // Go to live is offered only while playback is behind live.
                        if (timeshiftStartMs != null) StagePill(stringResource(R.string.overlay_go_to_live), live.goToLive)
                        StagePill(stringResource(R.string.overlay_rewind), live.rewind)
                        StagePill(stringResource(R.string.overlay_forward), live.forward)
                        StagePill(stringResource(R.string.live_jump_title), { showJump = true })
                        StagePill(stringResource(R.string.overlay_previous_channel), live.previousChannel)
                        StagePill(
                            stringResource(R.string.overlay_force_mpv, stringResource(if (forceMpv) R.string.common_on else R.string.common_off)),
                            live.toggleForceMpv,
                        )
                    } else {
                        StagePill(stringResource(R.string.subtitles_search_title), { showSubtitleSearch = true })
                        // The label names the engine by its class; any engine other than mpv is
                        // labelled ExoPlayer.
                        StagePill(
                            stringResource(R.string.overlay_engine, if (engine is MpvPlaybackEngine) "mpv" else "ExoPlayer"),
                            onToggleVodEngine,
                        )
                    }
                    // These three pills appear for both live channels and films.
                    StagePill(stringResource(R.string.overlay_subtitle_file), { showLocalSubtitles = true })
                    StagePill(stringResource(R.string.overlay_mini_player), onMiniPlayer)
                    StagePill(stringResource(R.string.overlay_audio_only), onAudioOnly)
                }
            }
        }
    }

    // The dialog reads the window and options at the time it is shown, and hides itself before
    // jumping.
    if (showJump && live != null) {
        val windowSec = live.catchupWindowSec()
        // Minutes since the programme began, rounded up. For example, 61_000 ms gives 2. It is
        // offered only if that many minutes still fit inside the archive window.
        val sinceStart = programme?.let { ((now - it.startMs + 59_999) / 60_000).toInt() }
        CatchupJumpDialog(
            options = live.jumpOptions(),
            programmeStartMinutes = sinceStart?.takeIf { it * 60 <= windowSec },
            onJump = {
                showJump = false
                live.jumpBackTo(it)
            },
            onDismiss = { showJump = false },
        )
    }
    // Shown whenever a resume time is given on a live channel, whether or not the bar is up.
    // Confirming or cancelling is left to the live actions, which decide when the prompt goes
    // away.
    if (timeshiftResumeAt != null && live != null) {
        StageConfirm(
            title = stringResource(R.string.overlay_resume_title),
            body = stringResource(R.string.overlay_resume_body, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(timeshiftResumeAt))),
            confirmLabel = stringResource(R.string.overlay_resume),
            onConfirm = live.resumeTimeshift,
            onCancel = live.dismissTimeshiftResume,
        )
    }
    if (showSubtitleSearch) SubtitleSearchScreen(onDismiss = { showSubtitleSearch = false })
    if (showLocalSubtitles) {
        // The folder is read when the popup opens and is remembered while it stays open. Closing
        // it drops the list, so reopening reads the folder again.
        val files = remember(subtitleDir) { localSubtitleFiles(subtitleDir) }
        StagePopup(onDismiss = { showLocalSubtitles = false }, title = stringResource(R.string.overlay_subtitle_file)) {
            // An empty folder shows its path, so the user can see where files are expected.
            if (files.isEmpty()) {
                Text(stringResource(R.string.overlay_subtitle_none, subtitleDir.path), color = StageColors.muted, style = stageText(18, 500))
            }
            // Choosing a file closes the popup before handing the file on.
            files.forEach { file ->
                StageMenuItem(title = file.name, onClick = {
                    showLocalSubtitles = false
                    onLoadSubtitle(file)
                })
            }
        }
    }
}

/** The archive window of a live channel as a line: the guide's gaps dark, where it plays marked. */
@Composable
private fun TimeshiftStrip(windowSec: Int, gaps: List<LongRange>, atMs: Long, now: Long) {
    // The window runs from windowSec before now up to now. For example, a window of 3600 starts
    // one hour back.
    val from = now - windowSec * 1000L
    Canvas(Modifier.fillMaxWidth().height(8.mpx)) {
        // Maps a time to a horizontal pixel, clamped into the window. With a one-hour window, a
        // time 15 minutes back lands at 0.75 of the width. Times before the window sit at 0, and
        // times after now sit at the right edge.
        fun x(t: Long) = size.width * ((t - from).coerceIn(0L, now - from).toFloat() / (now - from))
        drawRect(StageColors.body.copy(alpha = 0.5f))
        // Each gap is drawn from its first to its last millisecond, clamped the same way, so a gap
        // that is partly outside the window is cut at the edge.
        gaps.forEach { drawRect(StageColors.danger, Offset(x(it.first), 0f), Size(x(it.last) - x(it.first), size.height)) }
        // A 6-pixel marker centred on the playing position.
        drawRect(Color.White, Offset(x(atMs) - 3f, 0f), Size(6f, size.height))
    }
}

/**
 * The video docked in [position]'s corner, [sizePct] of the screen wide. OK on it calls
 * [onExpand]; the pills below cycle its size and move it to the next corner. It takes focus when
 * it comes up.
 */
@Composable
internal fun MiniPlayer(
    playing: PlayItem?,
    engine: PlaybackEngine,
    sizePct: Int,
    position: MiniPlayerPosition,
    onExpand: () -> Unit,
    onCycleSize: () -> Unit,
    onMove: () -> Unit,
    focus: FocusRequester = remember { FocusRequester() },
) {
    // Keyed on Unit, so focus is requested only when the mini player enters the composition, not
    // on each size or position change.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    BoxWithConstraints(Modifier.fillMaxSize().padding(24.mpx)) {
        val corner = when (position) {
            MiniPlayerPosition.TOP_LEFT -> Alignment.TopStart
            MiniPlayerPosition.TOP_RIGHT -> Alignment.TopEnd
            MiniPlayerPosition.BOTTOM_RIGHT -> Alignment.BottomEnd
            MiniPlayerPosition.BOTTOM_LEFT -> Alignment.BottomStart
        }
        // The width is a share of the padded screen width. For example, a maxWidth of 900 dp at 30
        // % gives 270 dp. The 16:9 aspect ratio then sets the height.
        Column(Modifier.align(corner).width(maxWidth * sizePct / 100), verticalArrangement = Arrangement.spacedBy(8.mpx)) {
            // The surface carries the focus requester, so the focus taken on entry lands on the
            // video. OK on it expands.
            StageSurface(
                onClick = onExpand,
                radius = 16.mpx,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).focusRequester(focus),
            ) {
                PlayerVideo(engine, Modifier.fillMaxSize())
                // The title is one ellipsized line over a half-transparent strip, so long titles
                // do not cover the video.
                Text(
                    playing?.title.orEmpty(),
                    color = StageColors.text,
                    style = stageText(16, 700),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.5f)).padding(8.mpx),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                // The size pill shows the current percentage; cycling and moving are left to the
                // caller's callbacks.
                StagePill(stringResource(R.string.overlay_mini_size, sizePct), onCycleSize)
                StagePill(stringResource(R.string.overlay_mini_move), onMove)
            }
        }
    }
}

/**
 * The audio-only bar at the bottom: [AudioNowPlayingBar] over what plays. Live, previous/next zap
 * through [zap] (null when the channel was not picked from a list that zaps); otherwise they step
 * mpv's playlist. Audio mode is entered with OwnTVPlayer.enterAudioOnly; leaving the bar gives
 * the engine its video back.
 */
@Composable
internal fun AudioModeBar(
    engine: PlaybackEngine,
    title: String,
    isLive: Boolean,
    zap: ((Int) -> Unit)?,
    favActive: Boolean,
    onToggleFavourite: () -> Unit,
    onExpandVideo: () -> Unit,
    onExit: () -> Unit,
    focus: FocusRequester = remember { FocusRequester() },
) {
    // The engine's playlist state. It decides whether previous and next are enabled outside live.
    val nav by engine.nav.collectAsStateWithLifecycle()
    // Null for any engine other than mpv, which leaves previous and next disabled outside live.
    val mpv = engine as? MpvPlaybackEngine
    // However audio mode ends (the video shown again, the player left), the engine shows video again.
    DisposableEffect(engine) { onDispose { engine.exitAudioOnly() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(Modifier.fillMaxWidth().stageGlass(0.dp, true).padding(horizontal = 24.mpx, vertical = 12.mpx)) {
            Text(title, color = StageColors.text, style = stageText(20, 700), maxLines = 1)
            // Live enables both directions whenever a zap callback exists. Otherwise each
            // direction needs a playlist neighbour and an mpv engine.
            AudioNowPlayingBar(
                engine = engine,
                isLive = isLive,
                canPrevious = if (isLive) zap != null else nav.hasPrev && mpv != null,
                canNext = if (isLive) zap != null else nav.hasNext && mpv != null,
                onPrevious = { if (isLive) zap?.invoke(-1) else mpv?.previous() },
                onNext = { if (isLive) zap?.invoke(1) else mpv?.next() },
                onExpandVideo = onExpandVideo,
                onExitAudioMode = onExit,
                initialFocus = true,
                entryFocusRequester = focus,
                favActive = favActive,
                onToggleFavourite = onToggleFavourite,
            )
        }
    }
}
