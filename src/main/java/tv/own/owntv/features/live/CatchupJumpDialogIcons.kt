/*
 * Supplies fixed leading icons for the catch-up jump dialog's options; each lambda ignores its
 * Boolean argument and always draws the same popup icon.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

/** RowScope-typed leading icons for [CatchupJumpDialog]'s options. They capture
 *  nothing, so they are hoisted to singletons. */

val clockJumpIconLambda: @Composable RowScope.(Boolean) -> Unit =
    { StagePopupIcon(OwnTVIcon.CLOCK) }

/**
 * Draws the same catch-up icon as the live screen's catch-up option, whatever Boolean it is
 * passed.
 */
val catchupJumpIconLambda: @Composable RowScope.(Boolean) -> Unit =
    { StagePopupIcon(OwnTVIcon.CATCHUP) }
