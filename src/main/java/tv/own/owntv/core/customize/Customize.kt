package tv.own.owntv.core.customize

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.own.owntv.core.database.entity.SeriesEntity

/** Keys that name an item across imports: the source and the provider's own id. */
object CustomizeKeys {
    fun series(s: SeriesEntity): String = "series:${s.sourceId}:${s.remoteId ?: s.id}"
}

/** The hidden categories that restoring would bring back, by key text, with their names. */
data class CategoryRestorePlan(val keys: List<String>, val names: List<String>)

/**
 * What the user changed about a catalogue: favourite series, hidden categories, the category order
 * and series moved (or copied) into another category. Kept per profile in SharedPreferences;
 * categories and targets are named by key text ("folder:12").
 */
class CustomizeStore(context: Context) {
    private val prefs = context.getSharedPreferences("customize", Context.MODE_PRIVATE)

    /** A series moved into [targetKey]; with [keepInOrigin] it stays in its own category too. */
    data class Move(val seriesId: Long, val itemKey: String, val originKey: String?, val targetKey: String, val keepInOrigin: Boolean)

    private val changes = MutableStateFlow(0)

    /** Bumps on every change, so readers can refresh. */
    val version: StateFlow<Int> = changes.asStateFlow()

    private fun list(key: String) = prefs.getString(key, null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    private fun put(key: String, items: List<String>) {
        prefs.edit().putString(key, items.joinToString("\n")).commit()
        changes.value++
    }

    fun favoriteSeries(profileId: Long): Set<Long> = list("fav_series:$profileId").mapNotNull(String::toLongOrNull).toSet()

    fun toggleFavoriteSeries(profileId: Long, seriesId: Long) {
        val now = favoriteSeries(profileId)
        put("fav_series:$profileId", (if (seriesId in now) now - seriesId else now + seriesId).map(Long::toString))
    }

    fun hiddenCategories(profileId: Long): List<String> = list("hidden_series_cats:$profileId")

    fun hideCategory(profileId: Long, key: String) = put("hidden_series_cats:$profileId", hiddenCategories(profileId) - key + key)

    fun restoreCategory(profileId: Long, key: String) = put("hidden_series_cats:$profileId", hiddenCategories(profileId) - key)

    fun categoryOrder(profileId: Long): List<String> = list("series_cat_order:$profileId")

    fun setCategoryOrder(profileId: Long, keys: List<String>) = put("series_cat_order:$profileId", keys)

    fun moves(profileId: Long): List<Move> = list("series_moves:$profileId").mapNotNull { line ->
        val f = line.split('\t')
        if (f.size != 5) null else Move(f[0].toLongOrNull() ?: return@mapNotNull null, f[1], f[2].ifEmpty { null }, f[3], f[4] == "1")
    }

    fun move(profileId: Long, move: Move) {
        val rest = moves(profileId).filterNot { it.seriesId == move.seriesId }
        val line = listOf(move.seriesId.toString(), move.itemKey, move.originKey.orEmpty(), move.targetKey, if (move.keepInOrigin) "1" else "0")
        put("series_moves:$profileId", (rest.map { listOf(it.seriesId.toString(), it.itemKey, it.originKey.orEmpty(), it.targetKey, if (it.keepInOrigin) "1" else "0") } + listOf(line)).map { it.joinToString("\t") })
    }

    fun favoriteMovies(profileId: Long): Set<Long> = list("fav_movies:$profileId").mapNotNull(String::toLongOrNull).toSet()

    fun toggleFavoriteMovie(profileId: Long, movieId: Long) =
        put("fav_movies:$profileId", favoriteMovies(profileId).let { if (movieId in it) it - movieId else it + movieId }.map(Long::toString))
}
