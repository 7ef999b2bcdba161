/*
 * Keeps Xtream sources in step with a panel configuration fetched from the configured endpoint.
 * start launches a loop that refreshes every five minutes, and onForeground adds one more refresh.
 * A mutex runs refreshes one at a time, and a 30-second gap after a success skips repeats. Each
 * refresh applies the accent and user agent, then matches each Xtream source to a panel server.
 * When the address or user agent differs, it moves the source's guide URLs, updates the source and
 * queues EPG and catalog resyncs. SharedPreferences hold the server links, the user agent and a
 * pending flag for each source.
 */
package tv.own.owntv.features.setup

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.work.ExistingWorkPolicy
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.sync.work.EpgSyncScheduler

/**
 * Finds the server for a panel provider: by [id] when given, otherwise by [url]
 * (with [name] deciding between several servers on that URL), otherwise by [name].
 * Returns null unless exactly one server matches.
 */
fun matchPanelProvider(
    id: Int?,
    url: String,
    name: String,
    servers: List<PanelServer>,
): PanelServer? {
    // With a known id, URL and name are ignored, so an id that matches no server or several
    // servers gives null.
    if (id != null) return servers.singleOrNull { it.id == id }
    // Trailing slashes are stripped on both sides, so "x/" and "x" compare equal.
    val byUrl = servers.filter { it.url.trimEnd('/') == url.trimEnd('/') }
    if (byUrl.size == 1) return byUrl.single()
    // When several servers share a URL, the name decides among them. No match or two matches give
    // null, with no fallback to a search by name alone.
    if (byUrl.size > 1) return byUrl.singleOrNull { it.name == name }
    return servers.singleOrNull { it.name == name }
}

/**
 * Rewrites [url] onto [newBase] when it sits under [oldBase]; other addresses
 * are returned unchanged.
 */
fun movePanelAddress(url: String, oldBase: String, newBase: String): String {
    val old = oldBase.trimEnd('/')
    // The match must end at a path or query boundary. With old base "base", both "base/x" and
    // "base?q" move, but "baseline" does not.
    if (url != old && !url.startsWith("$old/") && !url.startsWith("$old?")) return url
    // The part after the old base is kept. For example, old "base", new "next/" and url "base/x"
    // give "next/x".
    return newBase.trimEnd('/') + url.removePrefix(old)
}

class PanelProviderSync(
    context: Context,
    private val sources: SourceDao,
    private val guides: EpgSourceStore,
    private val catalogs: CatalogSyncScheduler,
    private val epg: EpgSyncScheduler,
    private val epgRepository: EpgRepository,
    private val settings: SettingsRepository,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("panel_provider_links", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private var scope: CoroutineScope? = null
    /**
     * Starts one gap below zero, so the first refresh always passes the throttle check.
     */
    private var lastSuccess = -MIN_REFRESH_GAP_MS

    /**
     * A blank stored value counts as none.
     */
    fun userAgent(): String? =
        prefs.getString(USER_AGENT_KEY, null)?.takeIf { it.isNotBlank() }

    suspend fun applySettings(config: PanelConfig) {
        config.accentColor?.let { settings.setCustomAccent(it) }
        // A null accent or user agent leaves the stored value unchanged.
        config.userAgent?.let { prefs.edit().putString(USER_AGENT_KEY, it).apply() }
    }

    /**
     * This url/name key is the fallback refresh reads when a source has no source-specific key.
     */
    fun remember(server: PanelServer) {
        prefs.edit()
            .putInt(
                "url:${server.url.trimEnd('/')}:${server.name}",
                server.id,
            )
            .apply()
    }

    /**
     * Only the latest scope is kept for onForeground, and each call launches another loop.
     */
    fun start(appScope: CoroutineScope) {
        scope = appScope
        appScope.launch {
            while (isActive) {
                refresh()
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    fun onForeground() {
        scope?.launch { refresh() }
    }

    private suspend fun refresh(): Unit = mutex.withLock {
        // A refresh within 30 seconds of the last success returns early. Failures never advance
        // lastSuccess, so retries after a failure are not throttled.
        if (SystemClock.elapsedRealtime() - lastSuccess < MIN_REFRESH_GAP_MS) return@withLock
        try {
            val endpoint = settings.panelConfigUrl.value
            if (endpoint.isBlank()) return@withLock
            val config = PanelConfigClient.fetch(endpoint)
            applySettings(config)
            val servers = config.servers
            sources.getAllOnce().forEach { source ->
                if (source.type != SourceType.XTREAM) return@forEach
                // Including createdAt gives a source with the same id but another creation time a
                // separate link.
                val sourceKey = "source:${source.id}:${source.createdAt}"
                val legacyKey = "url:${source.url.trimEnd('/')}:${source.name}"
                // The source-specific key wins over the url/name key. Without either, matching
                // falls back to URL and name.
                val knownId = when {
                    prefs.contains(sourceKey) -> prefs.getInt(sourceKey, -1)
                    prefs.contains(legacyKey) -> prefs.getInt(legacyKey, -1)
                    else -> null
                }
                val server = matchPanelProvider(knownId, source.url, source.name, servers)
                    ?: return@forEach
                // The match is stored under the source key, so later refreshes look up by id even
                // after the URL moves.
                prefs.edit().putInt(sourceKey, server.id).apply()
                val oldUrl = source.url.trimEnd('/')
                val newUrl = server.url.trimEnd('/')
                // Once a panel user agent key exists, it overrides the source's own. A blank
                // stored value then yields null.
                val userAgent = if (prefs.contains(USER_AGENT_KEY)) userAgent() else source.userAgent
                val userAgentChanged = source.userAgent != userAgent
                // Stays set until the catalog resync has been queued.
                val pendingKey = "pending:${source.id}"
                if (oldUrl != newUrl || userAgentChanged) {
                    // commit writes the flag synchronously before any change, so an interrupted
                    // pass leaves it set for a later refresh.
                    prefs.edit().putBoolean(pendingKey, true).commit()
                    val guideUrls = epgRepository.guideUrls(source).toSet()
                    guides.getAll()
                        .filter { it.url in guideUrls }
                        .forEach { guide ->
                            val updated = movePanelAddress(guide.url, oldUrl, server.url)
                            // Skips a guide that is already at the new address with the same user
                            // agent.
                            if (updated == guide.url && guide.userAgent == userAgent) return@forEach
                            // Skips a move that would give this guide another guide's URL.
                            if (guides.getAll().any { it.url == updated && it.id != guide.id }) return@forEach
                            guides.update(guide.copy(url = updated, userAgent = userAgent))
                            epg.enqueueSync(guide.id, "panel_address_change", policy = ExistingWorkPolicy.REPLACE)
                        }
                    // A source deleted in the meantime is skipped, and its pending flag stays set.
                    val current = sources.getById(source.id) ?: return@forEach
                    // A source whose URL changed since the snapshot is left untouched.
                    if (current.url != source.url) return@forEach
                    sources.update(
                        current.copy(
                            userAgent = userAgent,
                            url = server.url,
                            epgUrl = current.epgUrl?.let {
                                movePanelAddress(it, oldUrl, server.url)
                            },
                        )
                    )
                }
                // This also catches flags left by an earlier interrupted pass, even when nothing
                // differs now.
                if (prefs.getBoolean(pendingKey, false)) {
                    sources.getById(source.id)?.let { updated ->
                        catalogs.enqueueSync(
                            updated.id,
                            "panel_address_change",
                            SyncContentTypes.enabledOf(updated),
                            policy = ExistingWorkPolicy.REPLACE,
                        )
                        // Cleared only once the catalog resync has been queued.
                        prefs.edit().remove(pendingKey).apply()
                    }
                }
            }
            // Stores url/name links for every server in the config.
            servers.forEach(::remember)
            lastSuccess = SystemClock.elapsedRealtime()
        } catch (e: CancellationException) {
            // Cancellation propagates instead of being swallowed as a failed refresh.
            throw e
        } catch (e: Exception) {
            // A failed refresh is ignored and leaves lastSuccess unchanged.
        }
    }

    private companion object {
        private const val REFRESH_INTERVAL_MS = 5 * 60 * 1_000L
        private const val MIN_REFRESH_GAP_MS = 30_000L
        private const val USER_AGENT_KEY = "app_user_agent"
    }
}
