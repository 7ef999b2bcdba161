/*
 * Registers guide feeds for Xtream playlists and schedules their syncs on a timer. start launches
 * a child ticker coroutine, then follows the active profile and its playlists, passing each source
 * to register. Under a mutex, register matches guide URLs against the store, creates missing
 * guides, writes their default auto-refresh setting and enqueues a first sync. The ticker only
 * reads the store and the per-guide refresh settings that register writes, so guides without a
 * settings entry never get interval syncs.
 */
package tv.own.owntv.features.setup

import androidx.work.ExistingWorkPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSource
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.work.EpgSyncScheduler

/**
 * Registers the EPG guides that belong to panel-backed (Xtream) provider
 * playlists and keeps registered guides refreshed on their own.
 *
 * Two jobs:
 *  - [register]: adds every guide URL of an Xtream source to the EPG store,
 *    reusing an existing guide with the same URL instead of duplicating it,
 *    defaulting new ones to a 12-hour auto-refresh, and enqueueing a first
 *    sync when the guide is new or has never synced.
 *  - [start] (long-running): observes the active profile's playlists to
 *    register their guides, and runs a 5-minute tick that enqueues
 *    [EpgSyncScheduler.enqueueSync] for any stored guide whose interval
 *    ([SettingsRepository.getEpgAutoRefresh]) has elapsed since its last sync.
 *
 * Every fallible step is isolated: one source (or one tick) failing never
 * blocks the rest.
 */
class PanelProviderGuides(
    private val playlists: SourceRepository,
    private val guides: EpgRepository,
    private val store: EpgSourceStore,
    private val settings: SettingsRepository,
    private val scheduler: EpgSyncScheduler,
) {

    /** Serializes [register] so the find-or-create below can't race itself. */
    private val registration = Mutex()

    /**
     * Observes the active profile's playlists, registering a guide for every
     * panel-backed provider, and ticks auto-sync for already-registered
     * guides. Returns the launched [Job].
     */
    fun start(scope: CoroutineScope): Job = scope.launch {
        // 5-minute tick: enqueues any guide whose auto-refresh interval has
        // elapsed since its last sync. Independent of the active profile.
        launch {
            while (true) {
                // The delay comes before the first check, so the first interval check runs five
                // minutes after start. New guides do not wait for it, because register enqueues
                // their first sync directly.
                delay(300_000L)
                try {
                    // first() takes one snapshot of the interval map per tick; a guide with no
                    // entry is skipped by the return@forEach below.
                    val intervals = settings.epgAutoRefresh.first()
                    val now = System.currentTimeMillis()
                    store.getAll().forEach { guide ->
                        val interval = intervals[guide.id]?.thresholdMs ?: return@forEach
                        // A guide that has never synced counts from 0, so it always qualifies.
                        // With a 43,200,000 ms threshold, a guide last synced exactly that long
                        // ago is enqueued, because the comparison is >=.
                        if (now - (guide.lastSyncAt ?: 0L) >= interval) {
                            scheduler.enqueueSync(
                                guide.id,
                                source = "panel_guide_interval",
                                policy = ExistingWorkPolicy.KEEP,
                            )
                        }
                    }
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    // Rethrowing cancellation lets cancelling the scope stop this loop; without
                    // it, the catch-all below would swallow the cancellation and the loop would
                    // keep running.
                    throw ce
                } catch (_: Exception) {
                    // Settings/store unavailable — the next tick retries.
                }
            }
        }
        // A StateFlow skips repeated emissions of the same profile id. collectLatest
        // cancels the previous profile's playlist collection when the id changes.
        settings.activeProfileId
            .collectLatest { profileId ->
                if (profileId < 0) return@collectLatest
                // A new playlists emission cancels any registration pass still running and
                // restarts from the first source. This is harmless because register finds existing
                // guides by URL instead of creating them again.
                playlists.observeSources(profileId).collectLatest { all ->
                    for (source in all) {
                        try {
                            register(source)
                        } catch (ce: kotlinx.coroutines.CancellationException) {
                            throw ce
                        } catch (_: Exception) {
                            // Couldn't register this source; the next
                            // playlists emission re-attempts it.
                        }
                    }
                }
            }
    }

    /**
     * Registers [source]'s guide feed(s), reusing any existing feed with the
     * same URL, configures new ones for a 12-hour auto-refresh, and enqueues a
     * first sync when wanted. A no-op unless the given playlist is an Xtream
     * source.
     */
    private suspend fun register(source: SourceEntity) {
        // Non-Xtream sources return before taking the lock, so they never wait on another
        // registration.
        if (source.type != SourceType.XTREAM) return
        registration.withLock {
            val guideUrls = guides.guideUrls(source)
            // Each URL's pass runs to its end, so a pass cancelled by a new playlists emission
            // never leaves a new guide without its refresh setting.
            for (url in guideUrls) withContext(NonCancellable) {
                // The store is reread for every URL, so a guide created earlier in this loop, or
                // by another source with the same URL, is found. The match is exact string
                // equality.
                val existing = store.getAll().firstOrNull { it.url == url }
                val guide: EpgSource
                val isNew: Boolean
                if (existing == null) {
                    // When several sources share a URL, only the first one registered supplies the
                    // guide's name and user agent.
                    guide = store.ensure(source.name, url, source.userAgent)
                    isNew = true
                } else {
                    guide = existing
                    isNew = false
                }
                if (isNew) {
                    // Only new guides get the default, so an interval already stored for an
                    // existing guide is left unchanged.
                    settings.setEpgAutoRefresh(guide.id, EpgRefresh(EpgAutoRefresh.HOURS_12))
                }
                // Enqueue a first sync for new guides and for guides that have
                // never synced. Duplicate repeat calls are ignored by the KEEP
                // work policy.
                if (isNew || guide.lastSyncAt == null) {
                    scheduler.enqueueSync(
                        guide.id,
                        source = "panel_provider_guide",
                        policy = ExistingWorkPolicy.KEEP,
                    )
                }
            }
        }
    }
}
