package tv.own.owntv.player

import tv.own.owntv.core.database.entity.ChannelEntity

/** What tuning a live channel by its number did: it played [Tuned.channel], or no channel has the number. */
sealed interface DirectTuneResult {
    data class Tuned(val channel: ChannelEntity) : DirectTuneResult

    data class NotFound(val number: Int) : DirectTuneResult
}
