package tv.own.owntv.core.live

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.setup.ProviderHttp
import tv.own.owntv.core.setup.xtreamAccountUrl

/**
 * The streams open at once, per source, against the source's connection limit. The limit is the
 * Xtream account's max_connections (its user_info, read once per source); "0" and the other kinds
 * of source have none.
 */
class OpenStreamRegistry(private val sources: SourceDao, private val http: ProviderHttp = ProviderHttp(5_000)) {
    private val refusedAt = MutableStateFlow(0L)
    /** When a stream was last refused for the source's connection limit (0 = never). */
    val budgetRefusedAt: StateFlow<Long> = refusedAt.asStateFlow()

    private val open = LinkedHashMap<Any, Long>()
    private val limits = ConcurrentHashMap<Long, Int>()

    /** Opens a stream of [sourceId] for [holder] if the source has a connection left; else notes the refusal. */
    @Synchronized
    fun tryOpen(sourceId: Long, holder: Any, now: Long = System.currentTimeMillis()): Boolean {
        if (open[holder] == sourceId) return true
        val limit = limitOf(sourceId)
        if (limit > 0 && openCount(sourceId) >= limit) {
            refusedAt.value = now
            return false
        }
        open[holder] = sourceId
        return true
    }

    /** Counts the stream the viewer chose to watch; it is never refused. */
    @Synchronized
    fun hold(sourceId: Long, holder: Any) {
        open[holder] = sourceId
    }

    @Synchronized
    fun close(holder: Any) {
        open.remove(holder)
    }

    @Synchronized
    fun openCount(sourceId: Long): Int = open.values.count { it == sourceId }

    /** The source's connection limit, 0 for none. An account that can't be reached counts as one connection, and is asked again next time. */
    fun limitOf(sourceId: Long): Int = limits[sourceId] ?: runBlocking { readLimit(sourceId) }?.also { limits[sourceId] = it } ?: 1

    private suspend fun readLimit(sourceId: Long): Int? {
        val source = sources.getById(sourceId) ?: return 0
        if (source.type != SourceType.XTREAM) return 0
        return try {
            val info = JSONObject(http.get(xtreamAccountUrl(source), source.userAgent)).optJSONObject("user_info")
            info?.optString("max_connections")?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            null
        }
    }
}
