/*
 * Runs panel-based onboarding: a login screen loads a server list from an endpoint, trades the
 * user's panel credentials for provider credentials, and then hands off to an import progress step
 * backed by SetupViewModel. PanelOnboarding switches between the two screens with a saveable
 * importing flag, and only the login callback turns that flag on. PanelProviderLogin keeps its own
 * form state and runs loginAndSync in its coroutine scope. loginAndSync writes errors and the
 * preparing flag back into the same MutableState objects the form reads.
 */
package tv.own.owntv.features.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.ui.components.AppLogo
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.stageBackground
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Shows the login form until a login succeeds, then the import progress step. Going back or
 * cancelling from that step returns to the form.
 */
@Composable
fun PanelOnboarding(
    endpoint: String,
    vm: SetupViewModel,
    onDone: (Long?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val importing = rememberSaveable { mutableStateOf(false) }
    // Saveable guard that makes preparePanelProfile run only on the first login, so a later login
    // after going back from the import step prepares no second profile.
    val profileCreated = rememberSaveable { mutableStateOf(false) }
    val importName = rememberSaveable { mutableStateOf("") }
    val importState by vm.state.collectAsStateWithLifecycle()
    val progress by vm.progress.collectAsStateWithLifecycle()
    // Resolved during composition because stringResource is composable and the suspend login
    // callback below is not.
    val defaultProfileName = stringResource(R.string.setup_default_profile)

    if (importing.value) {
        // Both onDone and onRetry call vm.finish with the caller's onDone. onBack resets the view
        // model while onCancel cancels the running import, and both drop back to the login form.
        ImportProgressStep(
            state = importState,
            progress = progress,
            name = importName.value,
            onContinue = { vm.finish(onDone) },
            onAddGuide = { vm.finish(onDone) },
            onRetry = {
                vm.reset()
                importing.value = false
            },
            onCancel = {
                vm.cancelImport()
                importing.value = false
            },
            onBackground = { vm.continueInBackground(onDone) },
            false,
            true,
        )
        // Returning here leaves PanelProviderLogin out of composition, so its plain remember state
        // (config, password, error) is discarded. The form starts fresh and refetches when it is
        // shown again.
        return
    }

    PanelProviderLogin(
        endpoint = endpoint,
        onCancel = onCancel,
        modifier = modifier,
    ) { server, username, password, userAgent ->
        if (!profileCreated.value) {
            vm.preparePanelProfile(defaultProfileName)
            profileCreated.value = true
        }
        importName.value = server.name
        vm.startXtream(
            name = server.name,
            baseUrl = server.url,
            username = username,
            password = password,
            userAgent = userAgent,
        )
        // Set only after startXtream has been called, so the progress step first composes with an
        // import already requested.
        importing.value = true
    }
}

/**
 * Fetches the panel config for the endpoint, lets the user pick a server and enter credentials,
 * and calls onLogin with provider credentials on success. The load button needs a selected server
 * and two non-blank fields, and every input locks while a login is preparing.
 */
@Composable
fun PanelProviderLogin(
    endpoint: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    onLogin: suspend (PanelServer, String, String, String) -> Unit,
) {
    // Only selectedId and username use rememberSaveable. Password, config, loading and error are
    // plain remember, so they reset when the composable is recreated.
    val config = remember { mutableStateOf<PanelConfig?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<Int?>(null) }
    // Used only as a LaunchedEffect key: incrementing it restarts the fetch.
    val refresh = remember { mutableIntStateOf(0) }
    val selectedId = rememberSaveable { mutableStateOf<Int?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val username = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val preparing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val providerSync = koinInject<PanelProviderSync>()

    // A change of endpoint or refresh cancels any running fetch and starts a new one.
    LaunchedEffect(endpoint, refresh.intValue) {
        loading.value = true
        error.value = null
        try {
            val result = PanelConfigClient.fetch(endpoint)
            // Settings are applied before config is published to the form.
            providerSync.applySettings(result)
            config.value = result
            // Keep the current selection if it is still offered, otherwise fall back to the first server.
            if (result.servers.none { it.id == selectedId.value }) {
                // Example: with selection 3 and servers [1, 2] this picks 1. An empty list gives
                // null, which disables the login button.
                selectedId.value = result.servers.firstOrNull()?.id
            }
        } catch (e: CancellationException) {
            // Rethrown so that a fetch cancelled by a key change or by leaving composition is not
            // shown as a load error.
            throw e
        } catch (_: Exception) {
            // Clearing the selection makes selected null, which keeps the login button disabled
            // until a reload succeeds.
            config.value = null
            selectedId.value = null
            error.value = R.string.panel_load_error
        } finally {
            // Runs on cancellation too; a restarted effect sets loading back to true on its first
            // line.
            loading.value = false
        }
    }

    // Back is ignored while a login is preparing, so the form cannot be left in the middle of a
    // login.
    BackHandler(enabled = !preparing.value, onBack = onCancel)
    val servers = config.value?.servers.orEmpty()
    // Null when nothing is selected or the saved id is not in the current list.
    val selected = servers.firstOrNull { it.id == selectedId.value }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LocalStagePalette.current.page)
            .stageBackground(stageAccent.accent),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 900.mpx)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.mpx),
            verticalArrangement = Arrangement.spacedBy(24.mpx),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .height(170.mpx)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                AppLogo(modifier = Modifier.fillMaxSize())
            }
            PanelProviderDropdown(
                label = if (loading.value) stringResource(R.string.panel_loading_servers) else {
                    stringResource(
                        R.string.panel_server_label,
                        selected?.name ?: stringResource(R.string.panel_no_servers),
                    )
                },
                servers = servers,
                selectedId = selectedId.value,
                enabled = !loading.value && !preparing.value,
                expanded = expanded.value,
                onExpandedChange = { expanded.value = it },
                onSelected = { selectedId.value = it.id },
            )
            PanelLoginField(
                label = stringResource(R.string.setup_username),
                value = username.value,
                onValueChange = { username.value = it },
                enabled = !preparing.value,
            )
            PanelLoginField(
                label = stringResource(R.string.setup_password),
                value = password.value,
                onValueChange = { password.value = it },
                password = true,
                enabled = !preparing.value,
            )
            error.value?.let {
                Text(
                    text = stringResource(it),
                    color = StageColors.danger,
                    style = stageText(18, 500),
                )
            }
            // Shown only after a successful load that returned no servers. After a failure config
            // is null, so the error text appears instead.
            if (!loading.value && config.value?.servers?.isEmpty() == true) {
                Text(
                    text = stringResource(R.string.panel_add_server_hint),
                    color = StageColors.muted,
                    style = stageText(18, 500),
                )
            }
            // The click captures the server selected at that moment, sets preparing and clears the
            // old error before launching. The coroutine lives in the composition's scope, so
            // leaving the screen cancels it.
            PanelLoginButton(
                text = stringResource(if (preparing.value) R.string.panel_preparing_playlist else R.string.panel_load_playlist),
                enabled = !loading.value && !preparing.value && selected != null &&
                    username.value.isNotBlank() && password.value.isNotBlank(),
                centered = true,
                modifier = Modifier.widthIn(max = 630.mpx).fillMaxWidth(),
                onClick = {
                    val server = selected ?: return@PanelLoginButton
                    preparing.value = true
                    error.value = null
                    scope.launch {
                        loginAndSync(
                            providerSync = providerSync,
                            server = server,
                            onLogin = onLogin,
                            username = username,
                            password = password,
                            error = error,
                            preparing = preparing,
                        )
                    }
                },
            )
            // Collapses the dropdown and bumps refresh to refetch. The current selection survives
            // if the new list still offers it.
            StagePill(
                text = stringResource(R.string.panel_refresh_servers),
                enabled = !loading.value && !preparing.value,
                onClick = {
                    expanded.value = false
                    refresh.intValue += 1
                },
            )
        }
    }
}

/**
 * Checks the panel login and passes the credentials to onLogin. Every outcome is
 * reported by writing into the caller's MutableState objects rather than by returning a value.
 */
private suspend fun loginAndSync(
    providerSync: PanelProviderSync,
    server: PanelServer,
    onLogin: suspend (PanelServer, String, String, String) -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<Int?>,
    preparing: MutableState<Boolean>,
) {
    // The panel's own login check: the server's Xtream account is validated, then handed on.
    PanelProviderLoginTask(providerSync, server, onLogin, username, password, error, preparing)()
}
