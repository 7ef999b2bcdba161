/*
 * Resumes a continuation item as a movie, using its source item id as the movie id and its saved
 * position.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

internal class ContinuationMovieResumer(
    private val onPlayMovie: (Long, Long) -> Unit,
) : (LauncherContinuationItem) -> Unit {
    override fun invoke(item: LauncherContinuationItem) {
        onPlayMovie(item.sourceItemId, item.positionMs)
    }
}
