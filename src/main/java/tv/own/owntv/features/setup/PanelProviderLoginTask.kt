/*
 * Runs one panel login attempt as a suspend call. It reads the stored user agent, checks the
 * trimmed username and the password with the panel, and only on acceptance remembers the server
 * and passes the credentials on. Every outcome is written back into the Compose state that the
 * screen shares.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import tv.own.owntv.R

/**
 * Validates the login with the panel, then remembers the server and hands the
 * credentials to [onLogin]. Clears `preparing` on every exit path.
 */
class PanelProviderLoginTask(
    private val providerSync: PanelProviderSync,
    private val server: PanelServer,
    private val onLogin: suspend (PanelServer, username: String, password: String, userAgent: String) -> Unit,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<Int?>,
    private val preparing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val userAgent = providerSync.userAgent()
            val accepted = PanelConfigClient.validateLogin(
                server = server,
                username = username.value.trim(),
                password = password.value,
                userAgent = userAgent,
            )
            // A rejected login only sets the error, so the fields keep their values and the server
            // is not remembered.
            if (!accepted) {
                error.value = R.string.panel_login_rejected
                return
            }
            providerSync.remember(server)
            // With no stored user agent, onLogin receives an empty string.
            onLogin(server, username.value.trim(), password.value, userAgent.orEmpty())
            // The password is cleared only after onLogin returns normally. If onLogin throws, the
            // login is reported as unavailable.
            password.value = ""
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled login stops without showing the unavailable
            // error.
            throw e
        } catch (e: Exception) {
            error.value = R.string.panel_login_unavailable
        } finally {
            preparing.value = false
        }
    }
}
