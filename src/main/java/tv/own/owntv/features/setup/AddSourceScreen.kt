/*
 * Collects a new playlist's details for one of three source kinds (Xtream, M3U or portal) and
 * hands them, checked and trimmed, to the callback for that kind. Each field is held in saveable
 * state, so what was typed survives a configuration change. A payload from a phone overwrites the
 * fields once and is then reported through onConsume. Which fields show, which ones `valid`
 * requires and which callback `add` calls all depend on `kind`. The form itself fixes the sync
 * scopes, referer, serial and device id.
 */
package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageSegmented

/**
 * The form for a new playlist: an Xtream account, an M3U address or a portal. A [remotePayload]
 * sent from a phone fills the form once and is then handed back through [onConsume].
 */
@Composable
fun AddSourceScreen(
    remotePayload: RemotePayload?,
    onXtream: (
        name: String, url: String, username: String, password: String, userAgent: String, epgUrl: String,
        referer: String, refresh: PlaylistRefresh, live: SyncScopeChoice, vod: SyncScopeChoice,
        series: SyncScopeChoice, autoEpg: Boolean, autoRefresh: Boolean,
    ) -> Unit,
    onM3u: (
        name: String, url: String, epgUrl: String, userAgent: String, referer: String,
        refresh: PlaylistRefresh, autoEpg: Boolean,
    ) -> Unit,
    onPortal: (
        name: String, url: String, mac: String, username: String, password: String, serial: String,
        deviceId: String, userAgent: String, epgUrl: String, refresh: PlaylistRefresh, autoEpg: Boolean,
        live: SyncScopeChoice, vod: SyncScopeChoice, series: SyncScopeChoice,
    ) -> Unit,
    onConsume: () -> Unit,
    onBack: () -> Unit,
    editing: Boolean,
) {
    // Saved across recreation. `kind.ordinal` also selects the segment, so the segment labels must
    // follow the order of SourceKind's entries.
    var kind by rememberSaveable { mutableStateOf(SourceKind.XTREAM) }
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var mac by rememberSaveable { mutableStateOf("") }
    var epgUrl by rememberSaveable { mutableStateOf("") }
    var userAgent by rememberSaveable { mutableStateOf("") }
    // New sources start with a 24-hour refresh and the automatic guide switched on; a payload
    // changes neither of these.
    var refresh by rememberSaveable { mutableStateOf(PlaylistRefresh.HOURS_24) }
    var autoEpg by rememberSaveable { mutableStateOf(true) }
    // Keyed on the payload, so this runs again for each new payload object. When the caller clears
    // it to null, the effect restarts and stops at the null check.
    LaunchedEffect(remotePayload) {
        val payload = remotePayload ?: return@LaunchedEffect
        // Only "m3u" and "portal" are matched exactly, so "xtream", an unknown kind or an empty
        // kind all select Xtream.
        kind = when (payload.kind) {
            "m3u" -> SourceKind.M3U
            "portal" -> SourceKind.STALKER
            else -> SourceKind.XTREAM
        }
        name = payload.name
        url = payload.url
        username = payload.username
        password = payload.password
        mac = payload.mac
        epgUrl = payload.epgUrl
        userAgent = payload.userAgent
        // Called after every field is set, so the caller can drop the payload without losing its
        // values.
        onConsume()
    }
    // The form has no scope choice, so live, VOD and series are always passed as ALL.
    val scope = SyncScopeChoice.ALL
    // A blank address always makes the form invalid. After that, Xtream needs a username and a
    // password, a portal needs a MAC, and M3U needs nothing more. A blank name is allowed.
    val valid = url.isNotBlank() && when (kind) {
        SourceKind.XTREAM -> username.isNotBlank() && password.isNotBlank()
        SourceKind.M3U -> true
        SourceKind.STALKER -> mac.isNotBlank()
    }
    // The check repeats the disabled Next button's test. The address, username, MAC and guide
    // address are trimmed, while the name, password and user agent go through as typed. Xtream's
    // last argument is true unless refresh is OFF. No field on this form edits the user agent;
    // only a payload sets it.
    val add = {
        if (valid) {
            when (kind) {
                SourceKind.XTREAM -> onXtream(name, url.trim(), username.trim(), password, userAgent, epgUrl.trim(), "", refresh, scope, scope, scope, autoEpg, refresh != PlaylistRefresh.OFF)
                SourceKind.M3U -> onM3u(name, url.trim(), epgUrl.trim(), userAgent, "", refresh, autoEpg)
                SourceKind.STALKER -> onPortal(name, url.trim(), mac.trim(), username.trim(), password, "", "", userAgent, epgUrl.trim(), refresh, autoEpg, scope, scope, scope)
            }
        }
    }
    val first = remember { FocusRequester() }
    // Runs once on first show. `runCatching` absorbs the exception requestFocus throws when the
    // requester isn't attached yet.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    val help = stringResource(R.string.settings_form_field_help)
    WizardFrame(
        step = WizardStep.PLAYLIST,
        title = stringResource(if (editing) R.string.source_edit else R.string.setup_add_playlist),
        sub = null,
        back = WizardAction(stringResource(R.string.common_back), onBack),
        next = WizardAction(stringResource(R.string.source_add), add, enabled = valid),
    ) {
        StageSegmented(
            options = listOf(
                stringResource(R.string.source_kind_xtream),
                stringResource(R.string.source_kind_m3u),
                stringResource(R.string.source_kind_portal),
            ),
            selectedIndex = kind.ordinal,
            onSelect = { kind = SourceKind.entries[it] },
            icons = emptyList(),
        )
        // A local helper that turns a label resource into a row, with help text built from the
        // same label.
        @Composable
        fun field(label: Int, value: String, onChange: (String) -> Unit, password: Boolean = false, modifier: Modifier = Modifier) {
            val text = stringResource(label)
            StageFieldRow(OwnTVIcon.PENCIL, text, value, onChange, SettingHelp(text, help), modifier, isPassword = password)
        }
        field(R.string.source_name, name, { name = it }, modifier = Modifier.focusRequester(first))
        // The address label changes with the kind, but the value stays the same when the kind is
        // switched.
        field(
            when (kind) {
                SourceKind.XTREAM -> R.string.source_server
                SourceKind.M3U -> R.string.source_url
                SourceKind.STALKER -> R.string.source_portal_url
            },
            url,
            { url = it },
        )
        // Fields hidden by a kind switch keep their values but are not passed. For example, a
        // username typed before switching to M3U never reaches onM3u.
        if (kind == SourceKind.STALKER) field(R.string.source_mac, mac, { mac = it })
        if (kind != SourceKind.M3U) {
            field(R.string.setup_username, username, { username = it })
            field(R.string.setup_password, password, { password = it }, password = true)
        }
        field(R.string.source_epg_url, epgUrl, { epgUrl = it })
        StageSettingRow(
            icon = OwnTVIcon.EPG,
            title = stringResource(R.string.setup_add_guide),
            value = SettingValue.Switch(autoEpg),
            onClick = { autoEpg = !autoEpg },
        )
        // A click steps forward with `%`, which is always non-negative here. `onStep` uses `mod`,
        // so stepping back from entry 0 of N lands on entry N−1. An entry whose `hours` is null
        // shows as off.
        StageSettingRow(
            icon = OwnTVIcon.DOWNLOADS,
            title = stringResource(R.string.source_refresh),
            value = SettingValue.Stepper(refresh.hours?.let { "${it} h" } ?: stringResource(R.string.common_off)),
            onClick = { refresh = PlaylistRefresh.entries[(refresh.ordinal + 1) % PlaylistRefresh.entries.size] },
            onStep = { dir -> refresh = PlaylistRefresh.entries[(refresh.ordinal + dir).mod(PlaylistRefresh.entries.size)] },
        )
    }
}
