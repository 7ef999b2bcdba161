/*
 * Pauses queued downloads, then running ones, by fetching them from the store in the Koin root
 * scope and passing each to the manager.
 */
package tv.own.owntv

import org.koin.core.context.GlobalContext
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.download.DownloadManager
import tv.own.owntv.core.model.DownloadStatus

/** Pauses every download that was queued or running; failures are ignored. */
suspend fun pauseActiveDownloads() {
    runCatching {
        // If Koin has not been started or a lookup fails, runCatching absorbs the throw and
        // nothing is paused.
        val rootScope = GlobalContext.get().scopeRegistry.rootScope
        val dao = rootScope.get<DownloadDao>()
        val manager = rootScope.get<DownloadManager>()
        (dao.byStatus(DownloadStatus.QUEUED) + dao.byStatus(DownloadStatus.RUNNING))
            .forEach { manager.pause(it) }
    }
}
