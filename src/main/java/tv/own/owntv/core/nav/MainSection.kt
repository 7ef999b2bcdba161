package tv.own.owntv.core.nav

/** The shell's top-level destinations, in rail order. */
enum class MainSection {
    HOME,
    LIVE_TV,
    EPG,
    MOVIES,
    SERIES,
    SPORTS,
    SEARCH,
    DOWNLOADS,
    MORE,
    SETTINGS,
}
