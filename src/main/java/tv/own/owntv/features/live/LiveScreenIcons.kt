package tv.own.owntv.features.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

/** Leading icon of [LiveScreen]'s catch-up option. It captures nothing, so it
 *  is hoisted to a singleton.
 */

val liveScreenCatchupIconLambda: @Composable RowScope.(Boolean) -> Unit =
    { StagePopupIcon(OwnTVIcon.CATCHUP) }
