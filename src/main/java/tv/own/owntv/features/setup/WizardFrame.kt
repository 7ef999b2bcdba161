/*
 * Builds the shared layout for every setup wizard screen. WizardFrame stacks a backdrop, an
 * optional brand lockup, the StepDots progress row, a bounded scrolling glass panel and a pinned
 * key-hint strip. The panel holds the title, an optional subtitle, the caller's body and a row of
 * action pills. StepDots walks WizardStep.entries in declaration order and uses labelRes to
 * caption the current step. WizardCards is a body helper that lays out equal-width choice cards,
 * and the mpxLine helpers turn mpx lengths into sp line heights, so they must run inside
 * composition.
 */
package tv.own.owntv.features.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageBackground
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Fixed lockup colours that stay the same whatever accent the stage uses.
 */
private val LockupTile = Color(0xFFEFE6D2)
private val LockupMark = Color(0xFF14535C)

/**
 * Shared chrome for every wizard step: the stage backdrop, the brand lockup,
 * the step stepper, the centered content panel and the pinned key-hint strip.
 *
 * Hardware back runs [onBack], which defaults to the back action's click;
 * when there is neither, no back handler is installed.
 *
 * The panel is at most [width] wide and scrolls vertically, while the step
 * stepper and the hint strip stay in place.
 */
@Composable
fun WizardFrame(
    step: WizardStep,
    title: String,
    sub: String?,
    back: WizardAction?,
    next: WizardAction?,
    onBack: (() -> Unit)? = back?.onClick,
    width: Dp = 1040.mpx,
    extraLeft: List<WizardAction> = emptyList(),
    body: @Composable ColumnScope.() -> Unit = {},
) {
    // This check runs on every recomposition, so the handler comes and goes as onBack switches
    // between null and a lambda.
    if (onBack != null) {
        BackHandler { onBack() }
    }
    val accent = stageAccent
    // BoxWithConstraints exposes maxWidth and maxHeight, which the panel below uses to clamp its
    // own size.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().stageBackground(accent.accent)) {
        // The brand lockup is left out on the ready step.
        if (step != WizardStep.READY) {
            Row(
                Modifier.padding(start = 64.mpx, top = 56.mpx),
                horizontalArrangement = Arrangement.spacedBy(14.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.mpx).background(LockupTile, RoundedCornerShape(12.mpx)),
                    contentAlignment = Alignment.Center,
                ) {
                    OwnTVIcon(OwnTVIcon.PLAY, LockupMark, Modifier.size(22.mpx))
                }
                Text(
                    stringResource(R.string.app_name),
                    color = StageColors.text,
                    style = stageText(24, 800),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The stepper is drawn on every step, including READY, where the lockup is hidden.
        StepDots(step, Modifier.align(Alignment.TopEnd).padding(top = 66.mpx, end = 64.mpx))

        // Width keeps a 64mpx margin on each side: with maxWidth 960mpx the panel gets 832mpx
        // instead of the default 1040mpx. The 290mpx height cut is the 170 top plus 120 bottom
        // padding. Order matters: heightIn and stageGlass come before verticalScroll, so the glass
        // fills the bounded viewport and stays still, and the inner padding comes after it, so it
        // scrolls with the content.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 170.mpx, bottom = 120.mpx)
                .width(width.coerceAtMost(maxWidth - 128.mpx))
                // Keep the panel within the space left by the top and bottom
                // padding; taller content scrolls instead.
                .heightIn(max = maxHeight - 290.mpx)
                .stageGlass(32.mpx)
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 48.mpx, vertical = 44.mpx),
        ) {
            Text(
                title,
                color = StageColors.text,
                style = stageText(42, 800, (-0.02173913f).em),
            )
            // A null or blank subtitle drops both the text and its 10mpx top gap.
            if (!sub.isNullOrBlank()) {
                Text(
                    sub,
                    color = StageColors.muted,
                    style = stageText(19, 500).copy(lineHeight = 29.5f.mpxLine()),
                    modifier = Modifier.padding(top = 10.mpx),
                )
            }
            // The caller's body runs in this inner column, so its children get the 6mpx spacing
            // and start alignment, and the ColumnScope receiver belongs to this column.
            Column(
                Modifier.padding(top = 28.mpx),
                verticalArrangement = Arrangement.spacedBy(6.mpx),
                horizontalAlignment = Alignment.Start,
                content = body,
            )
            // With no back, next or extra actions, the whole row and its 30mpx top gap are left
            // out.
            if (back != null || next != null || extraLeft.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 30.mpx),
                    horizontalArrangement = Arrangement.spacedBy(12.mpx),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Back, when present, always comes first and is followed by extraLeft in list
                    // order. The weighted Spacer then pushes next to the far right.
                    val leading = listOfNotNull(back) + extraLeft
                    leading.forEach { action ->
                        StagePill(action.label, action.onClick, action.focus?.let { Modifier.focusRequester(it) } ?: Modifier, enabled = action.enabled)
                    }
                    Spacer(Modifier.weight(1f))
                    if (next != null) {
                        // Next is the only pill with a trailing chevron.
                        StagePill(
                            next.label,
                            next.onClick,
                            next.focus?.let { Modifier.focusRequester(it) } ?: Modifier,
                            trailing = OwnTVIcon.CHEVRON,
                            enabled = next.enabled,
                        )
                    }
                }
            }
        }

        // The hint strip sits outside the scrolling panel, so it stays pinned at the bottom. It
        // always shows the same two hints, even when no back action exists.
        StageKeyHints(
            listOf(
                stringResource(R.string.common_ok) to stringResource(R.string.content_key_select),
                stringResource(R.string.common_back) to stringResource(R.string.setup_key_previous_step),
            ),
            Modifier.align(Alignment.BottomCenter).padding(bottom = 44.mpx),
            15,
        )
    }
}

/**
 * Draws one bar per wizard step in enum order. Every step up to and including the current one is
 * filled with the accent, while later steps are faint ink. Only the current step is widened from
 * 10mpx to 26mpx and captioned. For example, if the current step is the third entry, the first
 * three bars are accent-coloured, the third is wide and labelled, and the rest stay faint and
 * narrow.
 */
@Composable
private fun StepDots(current: WizardStep, modifier: Modifier) {
    val accent = stageAccent
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
        WizardStep.entries.forEach { step ->
            val active = step == current
            val done = step.ordinal <= current.ordinal
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.mpx)) {
                Box(
                    Modifier
                        .size(width = if (active) 26.mpx else 10.mpx, height = 10.mpx)
                        .background(
                            if (done) accent.accent else StageColors.ink.copy(alpha = 0.18f),
                            RoundedCornerShape(5.mpx),
                        ),
                )
                if (active) {
                    Text(
                        stringResource(step.labelRes),
                        color = StageColors.text,
                        style = stageText(15, 700),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * This when is an exhaustive expression over the enum, so a new WizardStep will not compile until
 * it has a label here. Two steps reuse settings strings.
 */
private val WizardStep.labelRes: Int
    get() = when (this) {
        WizardStep.LANGUAGE -> R.string.settings_language
        WizardStep.DISPLAY -> R.string.setup_step_display
        WizardStep.PROFILE -> R.string.settings_group_profile
        WizardStep.PLAYLIST -> R.string.setup_step_playlist
        WizardStep.READY -> R.string.setup_step_ready
    }

/**
 * Side-by-side cards for a fork, each a [StageSurface] showing an icon, a
 * title and a short line.
 */
@Composable
fun WizardCards(
    cards: List<WizardCard>,
    firstFocus: FocusRequester? = null,
) {
    // The same radius is used for the surface shape and the background shape, so their corners
    // line up.
    val cardRadius = 22.mpx
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.mpx),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card gets weight 1f, so they share the row width equally, and each is at least
        // 170mpx tall. Only the card at index 0 can take firstFocus.
        cards.forEachIndexed { index, card ->
            StageSurface(
                card.onClick,
                cardRadius,
                Modifier
                    .weight(1f)
                    .heightIn(min = 170.mpx)
                    // The first card can take focus through firstFocus.
                    .then(if (index == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier),
                StageFocus.FX,
                Modifier.background(
                    StageColors.ink.copy(alpha = 0.05f),
                    RoundedCornerShape(cardRadius),
                ),
            ) { focused ->
                Column(
                    Modifier.fillMaxWidth().padding(24.mpx),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The focused flag comes from StageSurface, and the icon switches from muted
                    // to full text colour while the card has focus.
                    OwnTVIcon(
                        card.icon,
                        if (focused) StageColors.text else StageColors.muted,
                        Modifier.size(30.mpx),
                    )
                    Text(
                        card.title,
                        color = StageColors.text,
                        style = stageText(23, 800),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 18.mpx),
                    )
                    // The title is clipped to one line, while the descriptive line has no line
                    // limit and wraps.
                    Text(
                        card.line,
                        color = StageColors.muted,
                        style = stageText(16, 500).copy(lineHeight = 23.mpxLine()),
                        modifier = Modifier.padding(top = 6.mpx),
                    )
                }
            }
        }
    }
}

/**
 * Converts the number to a Dp through mpx, then to sp with the current density. Reading
 * LocalDensity is why this must be composable. For example, 29.5f.mpxLine() gives the sp size of
 * 29.5mpx.
 */
@Composable
private fun Float.mpxLine(): TextUnit = with(LocalDensity.current) { this@mpxLine.mpx.toSp() }

/**
 * The Int form converts to Float and reuses the same conversion.
 */
@Composable
private fun Int.mpxLine(): TextUnit = toFloat().mpxLine()
