/*
 * Talks to panel hosts with HttpURLConnection on the IO dispatcher. fetch downloads a JSON
 * document over HTTPS, checks each server entry with webUrl, and cleans the accent and user agent
 * with the normalize helpers to build a PanelConfig. validateLogin sends credentials to one
 * server's player_api.php and passes the parsed reply to panelLoginAccepted. Both calls refuse
 * redirects, read at most 256 KiB through readBytesLimited, and disconnect in finally.
 */
package tv.own.owntv.features.setup

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches the panel configuration over HTTPS with strict schema and size limits. */
object PanelConfigClient {
    suspend fun validateLogin(
        server: PanelServer,
        username: String,
        password: String,
        userAgent: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        // Values are URL-encoded, so a password "a&b" is sent as "a%26b" and cannot split the
        // query. Trailing slashes are stripped so the path is not doubled.
        val endpoint = server.url.trimEnd('/') + "/player_api.php?" +
            listOf("username" to username, "password" to password).joinToString("&") { (k, v) ->
                "${k}=${URLEncoder.encode(v, "UTF-8")}"
            }
        val connection = (URI(endpoint).toURL().openConnection() as HttpURLConnection).apply {
            useCaches = false
            // A 3xx reply is not followed, so it fails the 200 check below and the call returns
            // false.
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("User-Agent", userAgent ?: "VLC/3.0.20 LibVLC/3.0.20")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A non-200 status means a rejected login, not an error. A body that is not valid JSON
            // still throws out of this call.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext false
            val body = connection.inputStream.use { it.readBytesLimited(256 * 1024).decodeToString() }
            panelLoginAccepted(JSONObject(body), System.currentTimeMillis())
        } finally {
            connection.disconnect()
        }
    }

    private fun webUrl(value: String, httpsOnly: Boolean = false): String? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val allowedSchemes = if (httpsOnly) setOf("https") else setOf("http", "https")
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return value.takeIf { scheme in allowedSchemes && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawFragment == null }
    }

    suspend fun fetch(endpoint: String): PanelConfig = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException before any connection is opened.
        require(webUrl(endpoint, httpsOnly = true) != null) { "The panel address must use HTTPS." }
        val connection = (URI(endpoint).toURL().openConnection() as HttpURLConnection).apply {
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            connectTimeout = 15_000
            readTimeout = 15_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("The panel did not return a configuration.")
            }
            val body = connection.inputStream.use { it.readBytesLimited(256 * 1024).decodeToString() }
            val root = JSONObject(body)
            // Here and in the get calls below, a missing or mistyped field throws, so one bad
            // entry rejects the whole configuration.
            val dns = root.getJSONArray("dns")
            val servers = (0 until dns.length()).map { index ->
                val item = dns.getJSONObject(index)
                val name = item.getString("name").trim()
                val url = item.getString("url").trim().trimEnd('/')
                // Names must be 1 to 100 characters after trimming. URLs must be http or https
                // with no query, since validateLogin later appends "/player_api.php?..." to them.
                require(name.isNotEmpty() && name.length <= 100 && webUrl(url) != null && URI(url).rawQuery == null) {
                    "The panel contains an invalid server."
                }
                PanelServer(item.getInt("id"), name, url)
            }
            PanelConfig(
                accentColor = normalizePanelAccent(root.optString("accent_color")),
                servers = servers,
                userAgent = if (root.has("user_agent") && !root.isNull("user_agent")) {
                    // A missing or JSON-null user_agent gives null, and so does a value the
                    // normalizer rejects.
                    normalizePanelUserAgent(root.getString("user_agent"))
                } else null,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads in 8 KiB chunks and throws before writing once the total would pass limit. With
     * 258,000 bytes held, a further 8,192-byte read gives 266,192 > 262,144 and aborts.
     */
    private fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            if (output.size() + read > limit) throw IllegalStateException("Panel configuration is too large.")
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
