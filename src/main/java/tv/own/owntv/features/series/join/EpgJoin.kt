/*
 * STAND-IN until the Live branch lands: the Live helper writes GuideMenuHost in features.epg.
 * Series calls it; this plain equivalent with the same name and parameters only lets this branch
 * compile and run. Delete this file (and its line in app/pom.xml) when merging the Live branch.
 */
package tv.own.owntv.features.epg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx

/** A small menu of choices over the screen; Back calls [onDismiss]. */
@Composable
fun GuideMenuHost(
    anchorLeft: Float,
    anchorTop: Dp,
    menuMaxHeight: Dp,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    StagePopup(onDismiss, width = 420.mpx) {
        Column(Modifier.heightIn(max = menuMaxHeight), content = content)
    }
}
