/*
 * Draws a channel as a rounded plate through `ChannelLogoTile`. It passes the channel's display
 * logo URL and a text placeholder of the channel's name. The guide rows draw each channel with it.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.displayLogoUrl
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** A channel's logo on a plate; without a logo, its name. */
@Composable
fun ChannelPlate(channel: ChannelEntity, modifier: Modifier = Modifier) {
    // The clip is added after the caller's modifier, so the size the caller sets is what gets
    // rounded. The name placeholder wraps to at most two lines, with an ellipsis beyond that.
    ChannelLogoTile(
        imageUrl = channel.displayLogoUrl,
        modifier = modifier.clip(RoundedCornerShape(StageRadii.plate)),
        frameColor = StageColors.controlFill,
        placeholder = {
            Text(
                channel.name,
                modifier = Modifier.padding(horizontal = 8.mpx),
                color = StageColors.muted,
                style = stageText(16, 700),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}
