package tv.own.owntv.core.download

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.LibraryDao
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType

/** A download with the title of what it holds. */
data class DownloadRow(val download: DownloadEntity, val title: String, val file: File)

/**
 * The downloads of movies and episodes kept in the app's files: it lists them, pauses one that is
 * queued or running, and deletes one with its file. It starts none.
 */
class DownloadManager(private val context: Context, private val dao: DownloadDao, private val library: LibraryDao) {
    /** Where the download's file is kept. */
    fun fileFor(download: DownloadEntity): File = File(context.filesDir, "downloads/${download.id}")

    /** The profile's downloads with their titles, in the order they were added. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun rows(profileId: Long): Flow<List<DownloadRow>> = dao.observeForProfile(profileId).mapLatest { list ->
        val movies = library.movies(list.filter { it.mediaType == MediaType.MOVIE }.map { it.itemId }).associateBy { it.id }
        val episodes = library.episodes(list.filter { it.mediaType == MediaType.SERIES }.map { it.itemId }).associateBy { it.id }
        val series = library.series(episodes.values.map { it.seriesId }.distinct()).associateBy { it.id }
        list.map { d ->
            val title = when (d.mediaType) {
                MediaType.MOVIE -> movies[d.itemId]?.name
                MediaType.SERIES -> episodes[d.itemId]?.let { ep ->
                    listOfNotNull(series[ep.seriesId]?.name, "S${ep.seasonNumber} E${ep.episodeNumber}", ep.name).joinToString(" · ")
                }
                MediaType.LIVE -> null
            }
            DownloadRow(d, title ?: "#${d.itemId}", fileFor(d))
        }
    }

    /** Stops a queued or running download where it is. */
    suspend fun pause(download: DownloadEntity) {
        if (download.status != DownloadStatus.QUEUED && download.status != DownloadStatus.RUNNING) return
        dao.updateProgress(
            download.id, DownloadStatus.PAUSED, download.bytesDownloaded, download.totalBytes,
            System.currentTimeMillis(), DownloadReason.USER_PAUSED, download.httpCode,
        )
    }

    /** Removes the download and its file. */
    suspend fun delete(download: DownloadEntity) {
        withContext(Dispatchers.IO) { fileFor(download).delete() }
        dao.delete(download)
    }
}
