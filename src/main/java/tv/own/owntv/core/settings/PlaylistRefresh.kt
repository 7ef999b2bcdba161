package tv.own.owntv.core.settings

/** How often a playlist's catalog is fetched again; OFF only refreshes on request. */
enum class PlaylistRefresh(val hours: Int?) {
    OFF(null),
    HOURS_6(6),
    HOURS_12(12),
    HOURS_24(24),
}
