package tv.own.owntv.core.setup

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** An import step that failed for a reason the setup screen names. */
class ImportException(val failure: SourceImporter.SetupFailure) : Exception(failure.name)

/** Plain GETs to a provider; a refusal (401/403) fails as [refused], other errors as server or network failures. */
class ProviderHttp(private val timeoutMs: Int = 20_000) {
    suspend fun get(
        url: String,
        userAgent: String?,
        headers: Map<String, String> = emptyMap(),
        refused: SourceImporter.SetupFailure = SourceImporter.SetupFailure.WRONG_LOGIN,
    ): String = runInterruptible(Dispatchers.IO) {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw ImportException(SourceImporter.SetupFailure.UNREACHABLE)
        }
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.setRequestProperty("User-Agent", userAgent?.takeIf { it.isNotBlank() } ?: DEFAULT_USER_AGENT)
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            when (connection.responseCode) {
                in 200..299 -> connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                401, 403 -> throw ImportException(refused)
                else -> throw ImportException(SourceImporter.SetupFailure.SERVER_ERROR)
            }
        } catch (e: IOException) {
            throw ImportException(SourceImporter.SetupFailure.UNREACHABLE)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"
    }
}

internal fun enc(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")
