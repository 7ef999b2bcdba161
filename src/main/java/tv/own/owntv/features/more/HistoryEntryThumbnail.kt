/*
 * Draws a fixed 176 by 99 rounded tile on the stage still background and fills it with the first
 * match of three cases, checked in order. A channel plate is shown when the entry has a channel.
 * Otherwise cropped remote artwork is shown when the art is non-blank. Failing both, a movie or
 * series icon is shown, depending on the entry's media type.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.features.home.ChannelPlate
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.stageStillBack
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** Wide thumbnail for a history entry — the channel plate for a channel, otherwise artwork or a type icon. */
internal class HistoryEntryThumbnail(private val entry: HistoryEntry) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(it: Boolean) {
        Box(
            Modifier
                .size(176.mpx, 99.mpx)
                .clip(RoundedCornerShape(14.mpx))
                .background(stageStillBack),
            contentAlignment = Alignment.Center,
        ) {
            // Copied to a local so the smart cast to non-null holds inside the when branch.
            val channel = entry.channel
            when {
                // The plate is smaller than the tile and sits centered because of the Box
                // alignment.
                channel != null -> ChannelPlate(channel, Modifier.size(110.mpx, 70.mpx))
                // Null or whitespace-only art falls through to the icon, so a blank address never
                // reaches the image loader.
                !entry.art.isNullOrBlank() -> AsyncImage(
                    model = entry.art,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                else -> OwnTVIcon(
                    if (entry.type == MediaType.MOVIE) OwnTVIcon.MOVIES else OwnTVIcon.SERIES,
                    tint = StageColors.dim,
                    modifier = Modifier.size(36.mpx),
                )
            }
        }
    }
}
