/*
 * Unit tests, without an Android runner, for the panel configuration client and its helper
 * functions. Two tests talk to a local server: a JDK HttpServer answering player_api.php, and a
 * PanelStub whose client socket factory is set as the default for HttpsURLConnection and then
 * restored in finally. The other tests call the helpers directly with fixed inputs, pinning down
 * the accent and user-agent normalisers, the login acceptance rule, provider matching and address
 * rewriting.
 */
package tv.own.owntv.features.setup

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Paths
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.own.owntv.stubs.PanelStub

class PanelConfigClientTest {
    @Test
    fun validateLoginAsksThePlayerApiAndReadsItsAnswer() {
        // Port 0 binds a free loopback port, and a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/player_api.php") { exchange ->
            val query = exchange.requestURI.rawQuery
            // rawQuery keeps percent-encoding, so auth is 1 only when username comes before
            // password and the & in the password is sent as %26.
            val auth = if (query == "username=ann&password=p%26w") 1 else 0
            val body = """{"user_info":{"auth":$auth,"status":"Active","exp_date":null}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val panel = PanelServer(1, "Main", "http://127.0.0.1:${server.address.port}/")
            runBlocking {
                assertTrue(PanelConfigClient.validateLogin(panel, "ann", "p&w", null))
                assertFalse(PanelConfigClient.validateLogin(panel, "ann", "wrong", null))
            }
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            server.stop(0)
        }
    }

    @Test
    fun fetchReadsThePanelsServersAccentAndUserAgent() {
        val panel = PanelStub.start(Paths.get("../stubs/panel/panel.json"), 0, "http://127.0.0.1:8090")
        // The JVM-wide default factory is saved here and put back in finally, so later tests keep
        // their own TLS setup.
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(panel.clientSocketFactory())
        try {
            val config = runBlocking { PanelConfigClient.fetch(panel.configUrl()) }
            // Both servers read back carry the address passed as the third start argument.
            assertEquals(listOf(PanelServer(1, "Main server", "http://127.0.0.1:8090"), PanelServer(2, "Backup server", "http://127.0.0.1:8090")), config.servers)
            assertEquals("#2E7DFF", config.accentColor)
            assertEquals("OwnTV-Panel/1.0", config.userAgent)
            // Replacing getConfig in the URL makes the panel return no configuration, which fetch
            // reports with this message.
            val unknown = runCatching { runBlocking { PanelConfigClient.fetch(panel.configUrl().replace("getConfig", "other")) } }.exceptionOrNull()
            assertEquals("The panel did not return a configuration.", unknown?.message)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            panel.stop()
        }
    }

    @Test
    fun fetchRefusesAnAddressThatIsNotHttps() {
        val error = runCatching { runBlocking { PanelConfigClient.fetch("http://127.0.0.1:1/panel.json") } }.exceptionOrNull()
        // The error names the scheme rather than a failed connection to port 1.
        assertEquals("The panel address must use HTTPS.", error?.message)
    }

    @Test
    fun normalisersKeepOnlyWellFormedValues() {
        // Accents are trimmed and upper-cased, and a colour name such as red is rejected.
        assertEquals("#A1B2C3", normalizePanelAccent(" #a1b2c3 "))
        assertNull(normalizePanelAccent("red"))
        assertEquals("Player/1.0", normalizePanelUserAgent("Player/1.0"))
        // A value containing a newline is rejected, and so is one of 513 characters.
        assertNull(normalizePanelUserAgent("Player\n1.0"))
        assertNull(normalizePanelUserAgent("x".repeat(513)))
    }

    @Test
    fun loginPolicyChecksAuthStatusAndExpiry() {
        // now is in milliseconds while exp_date is in seconds, so now / 1000 ± 60 gives an expiry
        // one minute ahead or one minute past.
        val now = 1_700_000_000_000L
        fun accepted(userInfo: String) = panelLoginAccepted(JSONObject("""{"user_info":$userInfo}"""), now)
        // auth may be the string 1 or the boolean true; an exp_date of 0 is accepted, and status
        // may be absent.
        assertTrue(accepted("""{"auth":"1","status":"Active","exp_date":"${now / 1000 + 60}"}"""))
        assertTrue(accepted("""{"auth":true,"exp_date":"0"}"""))
        // The login is refused for auth 0, a status other than Active, a past or non-numeric
        // expiry, or a missing user_info.
        assertFalse(accepted("""{"auth":0,"status":"Active"}"""))
        assertFalse(accepted("""{"auth":1,"status":"Banned"}"""))
        assertFalse(accepted("""{"auth":1,"exp_date":"${now / 1000 - 60}"}"""))
        assertFalse(accepted("""{"auth":1,"exp_date":"soon"}"""))
        assertFalse(panelLoginAccepted(JSONObject("{}"), now))
    }

    @Test
    fun providerMatchingPrefersIdThenUrlThenName() {
        // Beta and Gamma share one URL, so the URL alone cannot choose between them.
        val servers = listOf(
            PanelServer(1, "Alpha", "http://a.test"),
            PanelServer(2, "Beta", "http://b.test"),
            PanelServer(3, "Gamma", "http://b.test"),
        )
        // A known id wins even when the URL and name point at another server, and an unknown id
        // gives null with no fallback.
        assertEquals(2, matchPanelProvider(2, "http://a.test", "Alpha", servers)?.id)
        assertNull(matchPanelProvider(9, "http://a.test", "Alpha", servers))
        // Without an id, the URL matches even with a trailing slash; on a shared URL the name
        // decides and an unknown name gives null, and a name alone still finds Beta after its URL
        // changed.
        assertEquals(1, matchPanelProvider(null, "http://a.test", "Other", servers)?.id)
        assertEquals(1, matchPanelProvider(null, "http://a.test/", "Other", servers)?.id)
        assertEquals(3, matchPanelProvider(null, "http://b.test", "Gamma", servers)?.id)
        assertNull(matchPanelProvider(null, "http://b.test", "Other", servers))
        assertEquals(2, matchPanelProvider(null, "http://moved.test", "Beta", servers)?.id)
    }

    @Test
    fun movePanelAddressRewritesOnlyAddressesUnderTheOldBase() {
        // Only the old base prefix is swapped, keeping the path or query. A trailing slash on the
        // old base is tolerated, and a host that merely begins with the old base, such as
        // old.tester, is left alone.
        assertEquals("http://new.test/live/1.ts", movePanelAddress("http://old.test/live/1.ts", "http://old.test", "http://new.test"))
        assertEquals("http://new.test?x=1", movePanelAddress("http://old.test?x=1", "http://old.test", "http://new.test"))
        assertEquals("http://new.test/xmltv.php", movePanelAddress("http://old.test/xmltv.php", "http://old.test/", "http://new.test"))
        assertEquals("http://old.tester/1", movePanelAddress("http://old.tester/1", "http://old.test", "http://new.test"))
    }
}
