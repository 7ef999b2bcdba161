package tv.own.owntv.core.home

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity

/** One title of Home's hero: what the profile watched last, resumed where it was left. */
sealed class HeroItem {
    data class MovieHero(val movie: MovieEntity, val positionMs: Long, val durationMs: Long = 0L) : HeroItem()

    data class SeriesHero(val series: SeriesEntity, val episode: EpisodeEntity, val positionMs: Long, val durationMs: Long = 0L) : HeroItem()

    data class LiveHero(val channel: ChannelEntity) : HeroItem()
}
