/*
 * Stage lengths. Screens are laid out in mpx, the pixels of a 1920-wide design: one mpx is half a
 * dp (a 1080p TV is 960 dp wide), times the user's UI zoom. The sp forms (mpxSp, tpx) follow the
 * same scale for text. The getters are plain, not composable, because draw lambdas convert mpx to
 * pixels too; the zoom is snapshot state, so a change recomposes and redraws whatever read it.
 */
package tv.own.owntv.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dp per mpx at zoom 1. */
private const val DpPerMpx = 0.5f

/**
 * The UI zoom as a factor (1 = 100 %). The app's root sets [scale] from its UI-zoom setting.
 */
object StageZoom {
    var scale: Float by mutableFloatStateOf(1f)
}

private fun mpxFactor(): Float = DpPerMpx * StageZoom.scale

val Int.mpx: Dp get() = (this * mpxFactor()).dp

val Float.mpx: Dp get() = (this * mpxFactor()).dp

val Int.mpxSp: TextUnit get() = (this * mpxFactor()).sp

val Float.mpxSp: TextUnit get() = (this * mpxFactor()).sp

val Double.mpxSp: TextUnit get() = (toFloat() * mpxFactor()).sp

/** Text size in mpx, as sp. */
val Int.tpx: TextUnit get() = mpxSp
