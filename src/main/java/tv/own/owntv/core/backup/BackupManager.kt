/*
 * Backs up and restores profiles, playlists, watch history and a few display settings as one JSON
 * file. write builds the data object from the DAOs and settings, then wraps it in a root that
 * carries a format marker and a sealed flag. When a password is given, write stores the data as
 * AES-GCM ciphertext with its salt and IV. restore reverses this and inserts everything as new
 * rows, remapping the backup's profile ids to the new ones. It then fixes the active profile and
 * queues a catalogue sync for every restored playlist.
 */
package tv.own.owntv.core.backup

import android.util.Base64
import androidx.work.ExistingWorkPolicy
import java.io.File
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.theme.AnimationLevel

/**
 * Writes and reads the backup file: a JSON document with the profiles, the playlists (with each
 * playlist's watch history, as [tv.own.owntv.core.database.dao.UserDataExportRow]s) and the device
 * settings. With a password the whole document is sealed with AES-GCM under a key derived from it.
 * A restore loads the first restored profile when none is loaded and queues each restored
 * playlist's catalogue sync.
 */
class BackupManager(
    private val profiles: ProfileDao,
    private val sources: SourceDao,
    private val history: HistoryDao,
    private val settings: SettingsRepository,
    private val catalogs: CatalogSyncScheduler,
) {
    /** The parts of a backup that can be restored on their own. */
    enum class Section { PROFILES, PLAYLISTS, HISTORY }

    /** The backup is sealed and [retry] tells whether a password was given and was wrong. */
    class PasswordRequired(val retry: Boolean) : Exception("The backup needs its password.")

    /** What a restore added: the new profile ids, the new playlist ids and the history rows. */
    class Restored(val profileIds: List<Long>, val sourceIds: List<Long>, val historyRows: Int) {
        /**
         * For example, 2 profiles, 3 playlists and 40 history rows give 45 items.
         */
        val items: Int get() = profileIds.size + sourceIds.size + historyRows
    }

    /**
     * All database and file work runs on Dispatchers.IO.
     */
    suspend fun write(file: File, password: String?) = withContext(Dispatchers.IO) {
        val all = profiles.getAll()
        // Which profiles have each playlist, by the profiles' ids in this backup.
        val owners = all.flatMap { p -> sources.observeForProfile(p.id).first().map { it.id to p.id } }
            .groupBy({ it.first }, { it.second })
        // Playlists carry no id of their own; their owners and history point at profiles by the
        // ids in the profiles array, which restore remaps.
        val data = JSONObject()
            .put("profiles", JSONArray(all.map { it.toJson() }))
            .put("playlists", JSONArray(sources.getAllOnce().map { source ->
                source.toJson().put("profiles", JSONArray(owners[source.id].orEmpty())).put("history", JSONArray(history.exportRowsForSource(source.id).map { row ->
                    JSONObject().put("profileId", row.profileId).put("type", row.type.name)
                        .put("itemId", row.itemId).put("watchedAt", row.watchedAt)
                }))
            }))
            .put("device", JSONObject()
                .put("uiZoom", settings.uiZoom.value)
                .put("fontSize", settings.fontCustomization.value.sizePercent)
                .put("animation", settings.animationLevel.value.name)
                .put("accent", settings.customAccent.value ?: JSONObject.NULL))
        // restore rejects any file whose format is not this marker.
        val root = JSONObject().put("format", FORMAT).put("version", 1)
        // An empty password counts as none, so the file is written unsealed.
        if (password.isNullOrEmpty()) {
            root.put("sealed", false).put("data", data)
        } else {
            // Fresh random salt and IV for every write, so two backups with the same password use
            // different keys and nonces.
            val salt = ByteArray(16).also(random::nextBytes)
            val iv = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance(CIPHER)
            cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
            // Salt and IV are stored in Base64 beside the ciphertext, because restore needs both
            // to rebuild the key and decrypt.
            root.put("sealed", true).put("salt", salt.b64()).put("iv", iv.b64())
                .put("data", cipher.doFinal(data.toString().toByteArray()).b64())
        }
        // writeText replaces any existing content of the file.
        file.writeText(root.toString())
    }

    /** Restores the chosen [sections] of [file]; throws [PasswordRequired] for a sealed file. */
    suspend fun restore(
        file: File,
        password: String?,
        sections: Set<Section>,
        restoreDeviceSettings: Boolean,
    ): Restored = withContext(Dispatchers.IO) {
        val root = JSONObject(file.readText())
        // A file that is not JSON fails in the JSONObject constructor; JSON without the marker
        // fails here with IllegalArgumentException.
        require(root.optString("format") == FORMAT) { "Not a backup file." }
        val data = if (root.optBoolean("sealed")) {
            // retry = false means no password was given; a wrong one is reported below with retry
            // = true.
            if (password.isNullOrEmpty()) throw PasswordRequired(retry = false)
            val cipher = Cipher.getInstance(CIPHER)
            cipher.init(Cipher.DECRYPT_MODE, key(password, root.getString("salt").unb64()), GCMParameterSpec(128, root.getString("iv").unb64()))
            val plain = try {
                // A wrong password gives a different key, so the GCM tag check fails; a damaged
                // ciphertext fails the same check and is reported the same way.
                cipher.doFinal(root.getString("data").unb64())
            } catch (e: AEADBadTagException) {
                throw PasswordRequired(retry = true)
            }
            JSONObject(String(plain))
        } else {
            root.getJSONObject("data")
        }
        // Maps each profile id from the backup to the id of the newly inserted row; profiles are
        // always added, never merged with existing ones.
        val profileIds = mutableMapOf<Long, Long>()
        if (Section.PROFILES in sections) {
            data.getJSONArray("profiles").objects().forEach { p ->
                profileIds[p.getLong("id")] = profiles.insert(
                    ProfileEntity(
                        name = p.getString("name"),
                        isKid = p.optBoolean("isKid"),
                        avatarId = p.optInt("avatarId", -1),
                        pin = p.optStringOrNull("pin"),
                    ),
                )
            }
        }
        val sourceIds = mutableListOf<Long>()
        var rows = 0
        // The playlists array is walked when either section is chosen, because history rows are
        // stored inside each playlist.
        if (Section.PLAYLISTS in sections || Section.HISTORY in sections) {
            data.getJSONArray("playlists").objects().forEach { s ->
                if (Section.PLAYLISTS in sections) {
                    // Every playlist becomes a new source row, even if an identical one exists.
                    val id = sources.insert(s.toSource())
                    sourceIds += id
                    // Owners whose profiles were not restored drop out, so with the profiles
                    // section left out every playlist falls to the active profile.
                    val owners = s.optJSONArray("profiles")?.let { a -> (0 until a.length()).mapNotNull { profileIds[a.getLong(it)] } }
                    // Playlists of profiles left out go to the active profile.
                    owners.orEmpty().ifEmpty { listOf(settings.activeProfileId.value) }.forEach { owner ->
                        sources.insertPlaylist(PlaylistEntity(profileId = owner, sourceId = id))
                    }
                }
                if (Section.HISTORY in sections) {
                    s.optJSONArray("history")?.objects()?.forEach { h ->
                        val profileId = profileIds[h.getLong("profileId")] ?: h.getLong("profileId")
                        history.insertIfAbsent(
                            WatchHistoryEntity(profileId, MediaType.valueOf(h.getString("type")), h.getLong("itemId"), h.getLong("watchedAt")),
                        )
                        // Counts every row handed to insertIfAbsent, including rows that already
                        // existed.
                        rows++
                    }
                }
            }
        }
        if (restoreDeviceSettings) {
            data.optJSONObject("device")?.let { d ->
                settings.setUiZoom(d.optInt("uiZoom", settings.uiZoom.value))
                settings.setFontCustomization(settings.fontCustomization.value.copy(sizePercent = d.optInt("fontSize", 100)))
                // An unknown or missing animation name leaves the setting as it is.
                AnimationLevel.entries.firstOrNull { it.name == d.optString("animation") }?.let { settings.setAnimationLevel(it) }
                // A null or missing accent leaves the current accent unchanged rather than
                // clearing it.
                d.optStringOrNull("accent")?.let { settings.setCustomAccent(it) }
            }
        }
        // When the active profile does not exist, the first restored profile, in backup order,
        // becomes active.
        if (profiles.getById(settings.activeProfileId.value) == null) {
            profileIds.values.firstOrNull()?.let { settings.setActiveProfileId(it) }
        }
        // The restored playlists bring no catalogue; it is read again in the background.
        sourceIds.forEach { id ->
            sources.getById(id)?.let { catalogs.enqueueSync(id, "backup_restore", SyncContentTypes.enabledOf(it), ExistingWorkPolicy.KEEP) }
        }
        Restored(profileIds.values.toList(), sourceIds, rows)
    }

    /**
     * PBKDF2 with HMAC-SHA256, 20,000 iterations and a 256-bit output gives an AES-256 key; the
     * same password and salt always yield the same key.
     */
    private fun key(password: String, salt: ByteArray) = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded,
        "AES",
    )

    /**
     * The id is written so that playlist owners and history rows can be remapped on restore.
     */
    private fun ProfileEntity.toJson() = JSONObject().put("id", id).put("name", name).put("isKid", isKid)
        .put("avatarId", avatarId).put("pin", pin ?: JSONObject.NULL)

    /**
     * Credentials are written as plain fields, so they are readable in an unsealed backup.
     */
    private fun SourceEntity.toJson() = JSONObject().put("name", name).put("url", url).put("type", type.name)
        .put("userAgent", userAgent).put("epgUrl", epgUrl).put("username", username).put("password", password)
        .put("mac", mac).put("serial", serial).put("deviceId", deviceId).put("referer", referer)
        .put("syncLive", syncLive).put("syncVod", syncVod).put("syncSeries", syncSeries).put("autoEpg", autoEpg)
        .put("refresh", refresh.name)

    /**
     * createdAt is the restore time; the missing sync flags default to true, and an unknown
     * refresh name falls back to OFF.
     */
    private fun JSONObject.toSource() = SourceEntity(
        name = getString("name"),
        url = getString("url"),
        type = SourceType.valueOf(getString("type")),
        userAgent = optStringOrNull("userAgent"),
        epgUrl = optStringOrNull("epgUrl"),
        createdAt = System.currentTimeMillis(),
        username = optStringOrNull("username"),
        password = optStringOrNull("password"),
        mac = optStringOrNull("mac"),
        serial = optStringOrNull("serial"),
        deviceId = optStringOrNull("deviceId"),
        referer = optStringOrNull("referer"),
        syncLive = optBoolean("syncLive", true),
        syncVod = optBoolean("syncVod", true),
        syncSeries = optBoolean("syncSeries", true),
        autoEpg = optBoolean("autoEpg", true),
        refresh = PlaylistRefresh.entries.firstOrNull { it.name == optString("refresh") } ?: PlaylistRefresh.OFF,
    )

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * isNull is true for both a missing key and JSON null, so either gives null.
     */
    private fun JSONObject.optStringOrNull(name: String) = if (isNull(name)) null else optString(name)
    /**
     * NO_WRAP keeps line breaks out of the Base64 strings stored in the JSON.
     */
    private fun ByteArray.b64() = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.unb64() = Base64.decode(this, Base64.NO_WRAP)

    companion object {
        /** Extensions the restore browser offers. */
        val RESTORE_EXTENSIONS = listOf("owntv", "json")
        private const val FORMAT = "owntv-backup"
        private const val CIPHER = "AES/GCM/NoPadding"
        private val random = SecureRandom()
    }
}
