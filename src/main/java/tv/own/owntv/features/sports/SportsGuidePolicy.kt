/*
 * Decides whether a guide programme title refers to a followed league that the current sports
 * filter allows. guideWords normalizes titles and names, and containsGuideName compares them as
 * whole-word phrases. The candidate leagues come from SportsCatalog, and the selection rules are
 * then applied to each one.
 */
package tv.own.owntv.features.sports

import java.util.Locale
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Sport

/** Whether a guide programme title names a followed league that fits the
 * current sport/league selection, or a followed team of that league's sport
 * when "my teams" is selected. */
fun guideProgrammeMatchesSelection(
    title: String,
    followedLeagues: Set<String>,
    selectedSports: Set<Sport>,
    selectedLeagues: Set<String>,
    teams: List<FollowedTeam>,
    myTeamsSelected: Boolean,
    allSelected: Boolean,
): Boolean {
    val observed = title.guideWords()
    // A title naming high school is rejected whatever is followed or selected.
    if (observed.containsGuideName("high school")) return false
    val collegeFootballMarker = observed.containsGuideName("college football") ||
        observed.containsGuideName("ncaa football") ||
        observed.containsGuideName("ncaaf")
    // A college football marker limits the candidates to the college football league, even if
    // other leagues' names also appear.
    val leagues = SportsCatalog.leagues.filter { league ->
        if (collegeFootballMarker && league.key != CollegeFootballKey) return@filter false
        observed.containsGuideName(league.name) ||
            observed.containsGuideName(league.abbreviation) ||
            (league.key == CollegeFootballKey && observed.containsGuideName("ncaa football"))
    }
    // A candidate must be followed and pass one of these: everything selected; its sport selected
    // with no league of that sport chosen, or with this league chosen; or "my teams" on with a
    // same-sport team named in the title.
    return leagues.any { league ->
        league.key in followedLeagues && (allSelected || (
            (selectedSports.contains(league.sport) &&
                (selectedLeagues.none { SportsCatalog.league(it)?.sport == league.sport } ||
                    selectedLeagues.contains(league.key))) ||
                (myTeamsSelected && teams.any {
                    it.sport == league.sport && observed.containsGuideName(it.name)
                })
            ))
    }
}

/** True when the normalized name (at least three characters) appears in this
 * normalized text as whole words. */
private fun String.containsGuideName(name: String?): Boolean {
    // A null name, or one shorter than three characters, never matches.
    val needle = name?.guideWords().orEmpty()
    if (needle.length < 3) return false
    // Spaces on both sides make the match whole-word: "nba" matches "the nba finals" but not
    // "nbatv".
    return " $this ".contains(" $needle ")
}

/**
 * For example, "NBA: Lakers-Celtics" becomes "nba lakers celtics", with runs of separators
 * collapsed to one space.
 */
private fun String.guideWords(): String =
    lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else ' ' }
        .joinToString("")
        .split(' ').filter { it.isNotEmpty() }.joinToString(" ")

/** Catalog key of the college football league. */
private const val CollegeFootballKey = "football/college-football"
