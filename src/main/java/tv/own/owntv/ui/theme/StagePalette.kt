/*
 * The run-time part of the stage theme: the page colour and the accent. The app's root provides
 * LocalStagePalette (for example with a panel's accent colour); screens read the accent through
 * stageAccent.
 */
package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/**
 * An accent colour with the colours that go with it: [onAccent] for text on an accent fill,
 * [focus] for focus rings (the accent lifted towards white).
 */
class StageAccent(
    val accent: Color,
    val onAccent: Color = if (accent.luminance() > 0.45f) Color(0xFF06100E) else Color.White,
    val focus: Color = lerp(accent, Color.White, 0.35f),
)

class StagePalette(
    val page: Color,
    val accent: StageAccent,
)

private val DefaultPalette = StagePalette(
    page = StageColors.wash,
    accent = StageAccent(Color(0xFF2FD0A4)),
)

val LocalStagePalette = staticCompositionLocalOf { DefaultPalette }

val stageAccent: StageAccent
    @Composable @ReadOnlyComposable get() = LocalStagePalette.current.accent

/**
 * Picks [tone], a colour tinted to suit the default page, while the default page is shown, and
 * the neutral [base] under any other page colour.
 */
@Composable
@ReadOnlyComposable
fun stageTone(tone: Color, base: Color): Color =
    if (LocalStagePalette.current.page == DefaultPalette.page) tone else base
