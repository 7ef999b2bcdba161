package tv.own.owntv.core.settings

/** How often a guide feed is synced again on its own; OFF only syncs on request. */
enum class EpgAutoRefresh(val hours: Int?) {
    OFF(null),
    HOURS_6(6),
    HOURS_12(12),
    HOURS_24(24),
    HOURS_48(48),
}
