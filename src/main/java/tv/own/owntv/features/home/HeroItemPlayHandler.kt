/*
 * Sends a hero item to the play callback that matches its subtype, passing its ids and resume
 * position. Live heroes also get the recent-live channel list from UI state.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.State
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.home.HeroItem

internal class HeroItemPlayHandler(
    private val onPlayMovie: (Long, Long) -> Unit,
    private val onPlayEpisode: (Long, Long, Long) -> Unit,
    private val onPlayChannel: (Long, List<ChannelEntity>) -> Unit,
    private val uiState: State<HomeUiState>,
) : (HeroItem) -> Unit {
    override fun invoke(item: HeroItem): Unit =
        when (item) {
            is HeroItem.MovieHero -> onPlayMovie(item.movie.id, item.positionMs)
            is HeroItem.SeriesHero -> onPlayEpisode(item.series.id, item.episode.id, item.positionMs)
            is HeroItem.LiveHero -> onPlayChannel(item.channel.id, uiState.value.recentLive)
        }
}
