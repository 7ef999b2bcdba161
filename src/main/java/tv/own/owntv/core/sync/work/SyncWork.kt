/*
 * Queues catalogue and guide syncs with WorkManager and runs them. The schedulers put ids and
 * content-type flags into each request's input data under the companion keys, and the workers read
 * them back, call the importer or guide repository, and ask for a retry when that call returns
 * false. A unique name per source or guide lets the caller's ExistingWorkPolicy decide how a new
 * request meets one already queued. Every request needs a connected network.
 */
package tv.own.owntv.core.sync.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.sync.SyncContentTypes

/**
 * Shared by all requests: work runs only on a connected network.
 */
private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

/** Queues catalogue syncs of a source: one-off ones by name and the periodic refresh it chose. */
class CatalogSyncScheduler(private val context: Context) {
    /** Syncs [types] of the source once; [source] says who asked. The unique work is "catalog-sync-<id>". */
    fun enqueueSync(sourceId: Long, source: String, types: SyncContentTypes, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequestBuilder<CatalogSyncWorker>()
            .setConstraints(online)
            .setInputData(
                workDataOf(
                    KEY_SOURCE_ID to sourceId,
                    KEY_REASON to source,
                    KEY_LIVE to types.live,
                    KEY_VOD to types.vod,
                    KEY_SERIES to types.series,
                ),
            )
            .addTag(source)
            .build()
        // The caller's policy decides what happens when a sync with the same name is already
        // queued. The tag lets work be looked up by who asked.
        WorkManager.getInstance(context).enqueueUniqueWork(syncName(sourceId), policy, request)
    }

    /** Keeps the source's periodic refresh in line with its refresh choice ("catalog-refresh-<id>"). */
    fun schedule(source: SourceEntity) {
        val hours = source.refresh.hours
        val work = WorkManager.getInstance(context)
        // A refresh choice without hours means no periodic refresh, so any existing one is
        // cancelled.
        if (hours == null) {
            work.cancelUniqueWork(refreshName(source.id))
            return
        }
        // The initial delay equals the period, so the first run comes one period after scheduling
        // instead of at once. The request carries no type flags.
        val request = PeriodicWorkRequestBuilder<CatalogSyncWorker>(hours.toLong(), TimeUnit.HOURS)
            .setInitialDelay(hours.toLong(), TimeUnit.HOURS)
            .setConstraints(online)
            .setInputData(workDataOf(KEY_SOURCE_ID to source.id, KEY_REASON to "refresh"))
            .build()
        // UPDATE changes an already queued refresh instead of adding a second one.
        work.enqueueUniquePeriodicWork(refreshName(source.id), ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    companion object {
        /**
         * The schedulers write these keys and the workers read them, so renaming a key on one side
         * only breaks the sync.
         */
        internal const val KEY_SOURCE_ID = "sourceId"
        internal const val KEY_REASON = "reason"
        internal const val KEY_LIVE = "live"
        internal const val KEY_VOD = "vod"
        internal const val KEY_SERIES = "series"

        fun syncName(sourceId: Long) = "catalog-sync-$sourceId"
        fun refreshName(sourceId: Long) = "catalog-refresh-$sourceId"
    }
}

/** Queues guide syncs by name ("epg-sync-<guide id>"). */
class EpgSyncScheduler(private val context: Context) {
    fun enqueueSync(guideId: Long, source: String, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequestBuilder<EpgSyncWorker>()
            .setConstraints(online)
            .setInputData(workDataOf(KEY_GUIDE_ID to guideId))
            .addTag(source)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(syncName(guideId), policy, request)
    }

    companion object {
        internal const val KEY_GUIDE_ID = "guideId"

        fun syncName(guideId: Long) = "epg-sync-$guideId"
    }
}

class CatalogSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {
    private val importer: SourceImporter by inject()

    override suspend fun doWork(): Result {
        val data = inputData
        // A request without an id reads as -1.
        val id = data.getLong(CatalogSyncScheduler.KEY_SOURCE_ID, -1)
        // Only one-off syncs carry KEY_LIVE, so its absence marks a periodic refresh, which passes
        // null types.
        val types = if (data.keyValueMap.containsKey(CatalogSyncScheduler.KEY_LIVE)) {
            SyncContentTypes(
                data.getBoolean(CatalogSyncScheduler.KEY_LIVE, true),
                data.getBoolean(CatalogSyncScheduler.KEY_VOD, true),
                data.getBoolean(CatalogSyncScheduler.KEY_SERIES, true),
            )
        } else {
            null
        }
        // A false result asks WorkManager to run the work again under its backoff.
        return if (importer.resync(id, types)) Result.success() else Result.retry()
    }
}

class EpgSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {
    private val guides: EpgRepository by inject()

    /**
     * Same contract for guides: -1 when the id is missing, and a retry when syncGuide returns
     * false.
     */
    override suspend fun doWork(): Result =
        if (guides.syncGuide(inputData.getLong(EpgSyncScheduler.KEY_GUIDE_ID, -1))) Result.success() else Result.retry()
}
