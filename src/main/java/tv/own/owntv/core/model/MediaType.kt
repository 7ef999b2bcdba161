package tv.own.owntv.core.model

/** Kind of item a history or progress row points at; SERIES rows point at an episode. */
enum class MediaType { LIVE, MOVIE, SERIES }
