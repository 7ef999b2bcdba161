/*
 * Wraps a watch-history store so that reads, removals and clears keep working while nothing played
 * adds to or refreshes the history. The three insert-style calls return at once without touching
 * the wrapped DAO; every other call is forwarded unchanged. History can therefore shrink through
 * this wrapper but never grow, and every query reflects the wrapped store as it already stands.
 */
package tv.own.owntv.di

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.UserDataExportRow
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType

/**
 * A [HistoryDao] whose READS pass through and which writes no new entries:
 * [record], [insertIfAbsent] and [bumpIfNewer] are no-ops. Every other call,
 * including removals and clears, is forwarded to [original].
 */
internal class NoNewHistory(private val original: HistoryDao) : HistoryDao {
    /**
     * Returns normally without writing, so callers see no error and cannot tell the entry was
     * skipped.
     */
    override suspend fun record(entry: WatchHistoryEntity) { /* no-op */ }
    override suspend fun insertIfAbsent(entry: WatchHistoryEntity) { /* no-op */ }
    /**
     * Even an existing entry keeps its old time, because the bump is also dropped.
     */
    override suspend fun bumpIfNewer(profileId: Long, mediaType: MediaType, itemId: Long, watchedAt: Long) { /* no-op */ }

    /**
     * Forwarded, so a removal compared against a time can still delete entries that bumpIfNewer
     * would otherwise have refreshed.
     */
    override suspend fun removeIfOlderThan(profileId: Long, type: MediaType, itemId: Long, at: Long) =
        original.removeIfOlderThan(profileId, type, itemId, at)

    override suspend fun purgeSnapshotOrphan(profileId: Long, type: MediaType, itemId: Long) =
        original.purgeSnapshotOrphan(profileId, type, itemId)

    /**
     * Gives the time already stored, or null if there is none; a play made through this wrapper
     * never changes it.
     */
    override suspend fun watchedAt(profileId: Long, type: MediaType, itemId: Long): Long? =
        original.watchedAt(profileId, type, itemId)

    override fun observeMostRecent(profileId: Long): Flow<WatchHistoryEntity?> =
        original.observeMostRecent(profileId)

    override fun observeMostRecentOfType(profileId: Long, type: MediaType): Flow<WatchHistoryEntity?> =
        original.observeMostRecentOfType(profileId, type)

    override suspend fun getForProfile(profileId: Long): List<WatchHistoryEntity> =
        original.getForProfile(profileId)

    /**
     * An item watched only while this wrapper is in use reports false, since its entry was never
     * recorded.
     */
    override suspend fun exists(profileId: Long, type: MediaType, itemId: Long): Boolean =
        original.exists(profileId, type, itemId)

    override suspend fun episodeIdsInHistory(profileId: Long, seriesId: Long): List<Long> =
        original.episodeIdsInHistory(profileId, seriesId)

    override suspend fun remove(profileId: Long, type: MediaType, itemId: Long) =
        original.remove(profileId, type, itemId)

    override suspend fun removeSeriesEpisodes(profileId: Long, seriesId: Long) =
        original.removeSeriesEpisodes(profileId, seriesId)

    override fun count(profileId: Long, type: MediaType): Flow<Int> =
        original.count(profileId, type)

    /**
     * Maintenance such as orphan purging still runs against the wrapped store.
     */
    override suspend fun purgeOrphans() = original.purgeOrphans()
    override suspend fun getAllOnce(): List<WatchHistoryEntity> = original.getAllOnce()
    override suspend fun getForProfileType(profileId: Long, type: MediaType): List<WatchHistoryEntity> =
        original.getForProfileType(profileId, type)

    /**
     * Export includes only entries that already exist in the wrapped store.
     */
    override suspend fun exportRowsForSource(sourceId: Long): List<UserDataExportRow> =
        original.exportRowsForSource(sourceId)

    override suspend fun clearType(profileId: Long, type: MediaType) =
        original.clearType(profileId, type)

    /**
     * Forwarded, so a profile's whole history can still be wiped.
     */
    override suspend fun clear(profileId: Long) = original.clear(profileId)
}
