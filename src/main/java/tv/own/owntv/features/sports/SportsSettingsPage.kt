/*
 * Enumerates the Sports settings screen's pages; declaration order sets each entry's ordinal.
 */
package tv.own.owntv.features.sports

/** Pages of the Sports settings screen. */
enum class SportsSettingsPage {
    MAIN,
    LEAGUES,
    TEAMS,
    ALERTS,
    LANGUAGES,
    COUNTRIES,
    PLAYLISTS,
    REMEMBERED,
    ABOUT,
}
