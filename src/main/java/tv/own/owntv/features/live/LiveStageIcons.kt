package tv.own.owntv.features.live

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** Stateless live-TV icon hoisted to a singleton: it captures nothing. */

val liveStageIconLambda: @Composable () -> Unit =
    { OwnTVIcon(OwnTVIcon.LIVE_TV, StageColors.dim, Modifier.size(56.mpx)) }
