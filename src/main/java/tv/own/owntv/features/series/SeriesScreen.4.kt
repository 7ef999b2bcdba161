/*
 * Builds the details-panel model for one episode by merging its own fields with optional cached
 * metadata, where tmdbWins decides which source's title and overview come first.
 */
package tv.own.owntv.features.series

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.features.shell.components.MediaDetailsUi
import tv.own.owntv.ui.format.localizedInteger

@Composable
private fun buildEpisodeDetails(
    ep: EpisodeEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean,
): MediaDetailsUi {
    // Prefers the metadata backdrop path and falls back to the poster path.
    val still = MetadataImages.backdrop(meta?.backdropPath ?: meta?.posterPath)
    // A blank metadata title counts as missing; when tmdbWins is false, the episode's own display
    // title is always used.
    val title = (if (tmdbWins) meta?.title?.takeIf { it.isNotBlank() } else null)
        ?: episodeDisplayTitle(ep)
    val overview = if (tmdbWins) {
        // Only a null metadata overview falls through to the plot here, so a blank one is kept.
        meta?.overview ?: ep.plot
    } else {
        ep.plot?.takeIf { it.isNotBlank() } ?: meta?.overview
    }
    // Fall back to the release year when no air date label is available.
    val airDate = rememberAirDateLabel(ep, meta)
        ?: meta?.year?.let { localizedInteger(it, groupThousands = false) }
    // Ratings of zero or below are treated as absent, so no rating text is shown.
    val ratingValue = meta?.rating?.takeIf { it > 0.0 }
    val ratingText = ratingValue?.let { stringResource(R.string.content_rating, it) }
    // With only an air date, stats is just that label with no separator; with neither value, it is
    // an empty string.
    val stats = listOfNotNull(airDate, ratingText).joinToString(
        separator = stringResource(R.string.content_metadata_separator),
    )
    return MediaDetailsUi(
        title = title,
        subtitle = stringResource(R.string.content_season_episode, ep.seasonNumber, ep.episodeNumber),
        imageUrl = still,
        overview = overview,
        stats = stats,
    )
}
