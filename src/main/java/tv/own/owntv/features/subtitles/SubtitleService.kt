/*
 * The subtitle service: a search by title, an account to sign in with, and the download of a found
 * subtitle into the app's files, linked to the movie or episode it is for. The service's address and
 * account are settings; a downloaded file is loaded through the SubtitleController.
 */
package tv.own.owntv.features.subtitles

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.dao.SubtitleDao
import tv.own.owntv.core.database.entity.SubtitleCacheEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController

/** A subtitle the service found. */
data class SubtitleResult(val id: String, val title: String, val language: String, val fileName: String)

class SubtitleService(
    private val context: Context,
    private val settings: SettingsRepository,
    private val dao: SubtitleDao,
    controller: SubtitleController,
    /** Loads a downloaded file into the player. */
    private val load: suspend (File) -> Unit = controller::applyLocal,
) {
    /** The service refused the account, or answered with an error. */
    class Refused(message: String) : IOException(message)

    /** Subtitles whose title holds every word of [query], in the chosen language. */
    suspend fun search(query: String): List<SubtitleResult> {
        val body = request("search?query=${enc(query)}&languages=${enc(settings.subtitleLanguage.value)}")
        val data = JSONObject(body).getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.map {
            SubtitleResult(it.getString("id"), it.getString("title"), it.getString("language"), it.getString("file_name"))
        }
    }

    /** Signs in with [username] and [password]; the account is kept only when the service takes it. */
    suspend fun signIn(username: String, password: String) {
        login(username, password)
        settings.setSubtitleAccount(username, password)
    }

    suspend fun signOut() = settings.setSubtitleAccount("", "")

    /** Downloads [result] for the item ([type], [itemId]) with the signed-in account and loads it. */
    suspend fun downloadAndLoad(result: SubtitleResult, type: MediaType, itemId: Long): LinkedSubtitle {
        val user = settings.subtitleUsername.value
        if (user.isEmpty()) throw Refused("Not signed in")
        val token = login(user, settings.subtitlePassword.value)
        val text = request("download?id=${enc(result.id)}", token = token)
        val file = withContext(Dispatchers.IO) {
            File(context.filesDir, "subtitles").apply { mkdirs() }
                .resolve("${type.name.lowercase()}-$itemId-${result.id}.srt").apply { writeText(text) }
        }
        val label = "${result.language.uppercase()} · ${result.fileName}"
        val id = dao.insert(SubtitleCacheEntity(mediaType = type, itemId = itemId, label = label, language = result.language,
            path = file.path, downloadedAt = System.currentTimeMillis()))
        load(file)
        return LinkedSubtitle(id, label)
    }

    /** The subtitles downloaded for the item. */
    suspend fun linked(type: MediaType, itemId: Long): List<LinkedSubtitle> = dao.linked(type, itemId)

    /** Removes a downloaded subtitle and its file. */
    suspend fun delete(cacheId: Long) {
        val row = dao.get(cacheId) ?: return
        withContext(Dispatchers.IO) { File(row.path).delete() }
        dao.delete(cacheId)
    }

    private suspend fun login(username: String, password: String): String {
        val body = request("login", form = "username=${enc(username)}&password=${enc(password)}")
        return JSONObject(body).getString("token")
    }

    private suspend fun request(path: String, form: String? = null, token: String? = null): String = withContext(Dispatchers.IO) {
        val base = settings.subtitleServiceUrl.value.trimEnd('/')
        val connection = URL("$base/$path").openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        try {
            val code = connection.responseCode
            if (code != 200) {
                val message = connection.errorStream?.bufferedReader()?.readText().orEmpty()
                throw Refused(runCatching { JSONObject(message).getString("error") }.getOrDefault("HTTP $code"))
            }
            connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
    }

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")
}
