/*
 * Renders the visual pieces of the series episodes panel: a cropped right-anchored backdrop with
 * fades and washes, episode thumbnails with a placeholder icon, and a one-line episode caption.
 * The still-URL helper picks an image source in a fixed fallback order. The thumbnail composable
 * shows an icon whenever that URL is null or blank.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import coil3.compose.AsyncImage
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.features.shell.components.vodRuntime
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.backdropLeftWash
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.dissolveEdges
import tv.own.owntv.ui.theme.gradientWash
import tv.own.owntv.ui.theme.mpx

/**
 * Backdrop du panneau épisodes : image 2:1 recadrée, ancrée à droite, bords
 * fondus, voile gauche et dégradé wash vers la droite.
 */
@Composable
private fun EpisodesBackdrop(url: String?, modifier: Modifier = Modifier) {
    val wash = StageColors.wash
    // The width is 0.7291667 of the parent and the 2:1 ratio makes the height half that width, so
    // a 1920-wide parent gives a 1400 by 700 box.
    Box(
        modifier.fillMaxWidth(0.7291667f).aspectRatio(2.0f).dissolveEdges(0.34f, 0.38f),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no usable URL, only the two wash layers are drawn over the transparent box.
        if (!url.isNullOrBlank()) {
            // Bias 1 pins the crop to the right edge, and -0.4 keeps it a little above vertical
            // centre.
            AsyncImage(url, null, Modifier.fillMaxSize(), alignment = BiasAlignment(1f, -0.4f), contentScale = ContentScale.Crop)
        }
        // Voile gauche : opacité 0.8 → 0.3 → 0 sur la largeur.
        Box(Modifier.fillMaxSize().backdropLeftWash(
            0.0f to 0.8f,
            0.34f to 0.3f,
            0.6f to 0.0f,
            1.0f to 0.0f,
        ))
        // Drawn last, so it sits above the image and left veil: fully transparent up to 60% of the
        // width, then rising to 0.9 alpha by 97% and holding there.
        Box(Modifier.fillMaxSize().gradientWash(
            true,
            0.0f to wash.copy(alpha = 0f),
            0.60f to wash.copy(alpha = 0f),
            0.97f to wash.copy(alpha = 0.9f),
            1.0f to wash.copy(alpha = 0.9f),
        ))
    }
}

// Image d'épisode : backdrop des métadonnées, sinon backdrop puis affiche de la série.
private fun episodeStillUrl(meta: MetadataCacheEntity?, series: SeriesEntity, size: String): String? =
    MetadataImages.backdrop(meta?.backdropPath, size) ?: series.backdropUrl?.takeIf { it.isNotBlank() }
        ?: series.posterUrl?.takeIf { it.isNotBlank() }

@Composable
private fun EpisodeStill(url: String?, filter: ColorFilter?) {
    // The faint ink tint shows behind the image while it loads and behind the fallback icon.
    Box(Modifier.fillMaxSize().background(StageColors.ink.copy(alpha = 0.06f)), contentAlignment = Alignment.Center) {
        if (!url.isNullOrBlank()) {
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, colorFilter = filter)
        } else {
            OwnTVIcon(OwnTVIcon.SERIES, StageColors.dim, Modifier.size(40.mpx))
        }
    }
}

@Composable
private fun episodeLine(aired: String?, durationSecs: Int?, secondsLeft: Int?, watched: Boolean): String =
    listOfNotNull(
        aired,
        durationSecs?.vodRuntime(),
        secondsLeft?.let { stringResource(R.string.home_time_left, it.vodRuntime()) },
        if (watched) stringResource(R.string.content_episode_watched) else null,
    ).joinToString(" · ")
