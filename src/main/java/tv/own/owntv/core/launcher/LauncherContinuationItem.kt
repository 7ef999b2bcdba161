package tv.own.owntv.core.launcher

import tv.own.owntv.core.model.MediaType

/**
 * A half-watched title to continue: a film ([sourceItemId] and [targetItemId] both its id) or an
 * episode ([sourceItemId] its series, [targetItemId] the episode), stopped at [positionMs] of
 * [durationMs].
 */
data class LauncherContinuationItem(
    val type: MediaType,
    val sourceItemId: Long,
    val targetItemId: Long,
    val title: String,
    val subtitle: String?,
    val posterUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val watchedAt: Long,
)
