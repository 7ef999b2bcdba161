/*
 * Resumes a continuation item as an episode, passing its target item id as the episode id, unlike
 * the movie resumer, which reads sourceItemId.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.launcher.LauncherContinuationItem

internal class ContinuationEpisodeResumer(
    private val onPlayEpisode: (Long, Long, Long) -> Unit,
) : (LauncherContinuationItem) -> Unit {
    override fun invoke(item: LauncherContinuationItem) {
        // The series id is passed as 0; only the episode id and position are known here.
        onPlayEpisode(0L, item.targetItemId, item.positionMs)
    }
}
