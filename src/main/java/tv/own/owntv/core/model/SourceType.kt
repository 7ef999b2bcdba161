package tv.own.owntv.core.model

/** How a playlist source is read. */
enum class SourceType { XTREAM, M3U, PORTAL }
