package tv.own.owntv.core.settings

/** A guide feed's auto-refresh choice. */
data class EpgRefresh(val auto: EpgAutoRefresh) {
    /** Time after the last sync when the next one is due, or null when auto refresh is off. */
    val thresholdMs: Long?
        get() = auto.hours?.let { it * 3_600_000L }
}
