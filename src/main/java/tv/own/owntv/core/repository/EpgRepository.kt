package tv.own.owntv.core.repository

import androidx.room.withTransaction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.parser.XmltvProgramme
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.setup.ImportException
import tv.own.owntv.core.setup.ProviderHttp
import tv.own.owntv.core.setup.readGuide
import tv.own.owntv.core.setup.readShortEpg
import tv.own.owntv.core.setup.xtreamGuideUrl

/** The guide: which feeds a source reads, loading a feed's programmes, and a channel's now and next. */
class EpgRepository(
    private val db: OwnTVDatabase,
    private val store: EpgSourceStore,
    private val http: ProviderHttp = ProviderHttp(),
) {
    /** The guide addresses of a source: its own guide address, or an Xtream account's xmltv.php. */
    suspend fun guideUrls(source: SourceEntity): Collection<String> {
        val own = source.epgUrl?.trim()?.takeIf { it.isNotEmpty() }
        val xtream = if (source.type == SourceType.XTREAM) xtreamGuideUrl(source) else null
        return listOfNotNull(own ?: xtream)
    }

    /** The guide feeds, again each time a sync has stored a feed's programmes (it stamps its lastSyncAt). */
    fun observeGuides(): Flow<List<EpgSource>> = store.observeAll()

    /**
     * Loads the guide feed and replaces the programmes of the channels of every source that reads
     * it, matched by guide channel id. False when the feed could not be loaded.
     */
    suspend fun syncGuide(guideId: Long): Boolean {
        val guide = store.get(guideId) ?: return false
        val programmes = try {
            readGuide(http, guide.url, guide.userAgent)
        } catch (e: ImportException) {
            return false
        }
        val sourceIds = db.sourceDao().getAllOnce().filter { guide.url in guideUrls(it) }.map { it.id }
        val channels = db.catalogDao().guideChannels(sourceIds).groupBy({ it.epgChannelId!! }, { it.id })
        val rows = programmeRows(programmes, channels)
        db.withTransaction {
            db.catalogDao().deleteProgrammes(channels.values.flatten())
            db.catalogDao().insertProgrammes(rows)
        }
        store.update(guide.copy(lastSyncAt = System.currentTimeMillis()))
        return true
    }

    /**
     * The programme on air on the channel at [nowMs], the next one and a few after. Without stored
     * programmes an Xtream or portal channel asks the provider's short guide.
     */
    suspend fun nowNext(channelId: Long, nowMs: Long = System.currentTimeMillis()): EpgNowNext? {
        val channel = db.catalogDao().channel(channelId) ?: return null
        var entries = db.catalogDao().programmes(channelId, nowMs, UPCOMING + 2)
            .map { XtEpgEntry(it.title, it.startMs, it.stopMs, it.description) }
        if (entries.isEmpty()) {
            val source = db.sourceDao().getById(channel.sourceId) ?: return null
            entries = try {
                readShortEpg(http, source, channel, UPCOMING + 2).filter { it.stopMs > nowMs }.sortedBy { it.startMs }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
        val now = entries.firstOrNull()?.takeIf { it.startMs <= nowMs }
        val later = if (now == null) entries else entries.drop(1)
        if (now == null && later.isEmpty()) return null
        return EpgNowNext(now, null, later.firstOrNull(), later.drop(1))
    }

    private companion object {
        const val UPCOMING = 4
    }
}

/** The guide's [programmes] as rows of each channel that carries their guide id ([channels]: guide id to channel ids). */
internal fun programmeRows(programmes: List<XmltvProgramme>, channels: Map<String, List<Long>>): List<EpgProgrammeEntity> =
    programmes.flatMap { programme ->
        channels[programme.channel].orEmpty().map {
            EpgProgrammeEntity(
                channelId = it,
                title = programme.entry.title,
                startMs = programme.entry.startMs,
                stopMs = programme.entry.stopMs,
                description = programme.entry.description,
            )
        }
    }
