/*
 * Lets a phone send a playlist to the TV. The screen starts a receiver on REMOTE_SOURCE_PORT when
 * it enters composition and stops it when it leaves. The receiver's bodies go through
 * RemotePayload.parse, which accepts JSON or form fields, requires an address and fills in a
 * missing kind. Each payload that reaches the flow is only signalled through onPayload; this
 * screen never reads the payload itself.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import java.net.URLDecoder
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject
import tv.own.owntv.R
import tv.own.owntv.core.backup.ReceiverState
import tv.own.owntv.features.settings.ReceiverPanel
import tv.own.owntv.features.settings.receiverText

/** Port of the receiver a phone sends a playlist to. */
const val REMOTE_SOURCE_PORT = 8765

/** A playlist sent from a phone; [kind] is "xtream", "m3u" or "portal". Absent fields are empty. */
data class RemotePayload(
    val kind: String,
    val name: String = "",
    val url: String = "",
    val username: String = "",
    val password: String = "",
    val mac: String = "",
    val epgUrl: String = "",
    val userAgent: String = "",
) {
    companion object {
        /**
         * Only these keys are read from a JSON body, while a form body keeps whatever names it
         * carries.
         */
        private val fields = listOf("kind", "name", "url", "username", "password", "mac", "epgUrl", "userAgent")

        /** Reads a JSON object or form fields; null when there is no address. */
        fun parse(contentType: String, body: ByteArray): RemotePayload? {
            // Decoded as UTF-8, with malformed bytes replaced rather than rejected.
            val text = body.decodeToString()
            // The body is read as JSON when the content type mentions json or the text starts with
            // "{". Invalid JSON makes JSONObject throw out of parse.
            val values: Map<String, String> = if (contentType.contains("json") || text.trimStart().startsWith("{")) {
                val json = JSONObject(text)
                // `optString` gives "" for a missing key and turns non-string values into text.
                fields.associateWith { json.optString(it) }
            } else {
                // Pieces without "=" are dropped, keys and values are URL-decoded, and a repeated
                // key keeps its last value. For example, "name=My+List&flag" gives name "My List"
                // and drops flag.
                text.split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
            }
            val url = values["url"].orEmpty().trim()
            if (url.isEmpty()) return null
            // The kind is lowercased but not checked against the known kinds. When it is absent, a
            // MAC means portal; otherwise a username means xtream, and neither means m3u.
            val kind = values["kind"].orEmpty().lowercase().ifEmpty {
                if (values["mac"].isNullOrBlank()) (if (values["username"].isNullOrBlank()) "m3u" else "xtream") else "portal"
            }
            // Every value is trimmed except the password.
            return RemotePayload(
                kind, values["name"].orEmpty().trim(), url, values["username"].orEmpty().trim(), values["password"].orEmpty(),
                values["mac"].orEmpty().trim(), values["epgUrl"].orEmpty().trim(), values["userAgent"].orEmpty().trim(),
            )
        }

        /** The form a phone's browser gets from the receiver. */
        const val PAGE = "<!doctype html><meta name=viewport content='width=device-width'><form method=post>" +
            "<select name=kind><option value=xtream>Xtream Codes<option value=m3u>M3U<option value=portal>Portal</select><br>" +
            "<input name=name placeholder=Name><br><input name=url placeholder=Address><br>" +
            "<input name=username placeholder=Username><br><input name=password type=password placeholder=Password><br>" +
            "<input name=mac placeholder='MAC address'><br><input name=epgUrl placeholder='TV guide address'><br>" +
            "<button>Send to TV</button></form>"
    }
}

/** Listens for a playlist sent from a phone and calls [onPayload] when one arrives. */
@Composable
fun RemoteSetupScreen(
    state: ReceiverState,
    payloads: Flow<RemotePayload>,
    onStartListener: (Int) -> Unit,
    onStopListener: () -> Unit,
    onPayload: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on Unit, so the listener starts once per entry into composition and stops in onDispose
    // when the screen leaves.
    DisposableEffect(Unit) {
        onStartListener(REMOTE_SOURCE_PORT)
        onDispose(onStopListener)
    }
    // Each emission calls onPayload. Collection restarts only if a different flow object is
    // passed.
    LaunchedEffect(payloads) { payloads.collect { onPayload() } }
    ReceiverPanel(stringResource(R.string.remote_send_source), receiverText(state), onBack)
}
