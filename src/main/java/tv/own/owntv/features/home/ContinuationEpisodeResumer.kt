/*
 * Resumes a continuation item as an episode, passing its source item id as the series id and its
 * target item id as the episode id, unlike the movie resumer, which reads sourceItemId alone.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

internal class ContinuationEpisodeResumer(
    private val onPlayEpisode: (Long, Long, Long) -> Unit,
) : (LauncherContinuationItem) -> Unit {
    override fun invoke(item: LauncherContinuationItem) {
        onPlayEpisode(item.sourceItemId, item.targetItemId, item.positionMs)
    }
}
