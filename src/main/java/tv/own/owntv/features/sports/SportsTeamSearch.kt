/*
 * Searches teams across the chosen leagues, loading each league's list through the supplied loader
 * and keeping non-empty lists in memory for later searches.
 */
package tv.own.owntv.features.sports

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.own.owntv.core.sports.FollowedTeam

class SportsTeamSearch(
    private val load: suspend (league: String) -> List<Pair<FollowedTeam, String>>,
) {
    /**
     * Loaded pairs per league, read and written only while holding mutex, so overlapping searches
     * never load the same league at once.
     */
    private val leagues = mutableMapOf<String, List<Pair<FollowedTeam, String>>>()
    private val mutex = Mutex()

    /**
     * Fetch-and-filter to [query]: the cached [load] result when present, loaded
     * otherwise, one league after another. Empty-result leagues are NOT cached so a
     * retry can recover; a failed load (other than cancellation) counts as an empty
     * league. Returns at most 30 distinct teams.
     */
    suspend fun search(query: String, selectedLeagues: Collection<String>): List<FollowedTeam> {
        val q = query.trim()
        // A trimmed query shorter than two characters, such as "a ", returns nothing without
        // loading.
        if (q.length < 2) return emptyList()
        return mutex.withLock {
            selectedLeagues.distinct().flatMap { league ->
                leagues[league] ?: try {
                    load(league).also { if (it.isNotEmpty()) leagues[league] = it }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the coroutine still stops the search instead of
                    // counting as an empty league.
                    throw e
                } catch (_: Exception) {
                    emptyList()
                }
            }
                .filter { (_, key) -> key.contains(q, ignoreCase = true) }
                .map { it.first }
                .distinctBy { it.key }
                .take(30)
        }
    }
}
