/*
 * Feeds goal alerts from SportsPlayback into the shared goal toast state through
 * GoalToastCollector.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.features.sports.SportsPlayback

/**
 * Collects goal alerts from [SportsPlayback], but only while we're tuned
 * to a live channel.
 */
internal suspend fun collectGoalToasts(
    isTunedLive: Boolean,
    sportsPlayback: SportsPlayback,
    goalToast: MutableState<MatchAlert?>
) {
    if (!isTunedLive) return
    // Suspends until the goals flow completes or the calling coroutine is cancelled.
    sportsPlayback.goals().collect(GoalToastCollector(goalToast))
}
