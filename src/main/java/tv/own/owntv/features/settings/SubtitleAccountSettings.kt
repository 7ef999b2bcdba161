/*
 * The subtitle service: its address, and the account to sign in with. Signing in asks the service;
 * an account it refuses is not kept.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.features.subtitles.SubtitleService
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * `editing` picks which popup shows: ADDRESS, ACCOUNT, or none when null. `message` holds the last
 * refusal; it is shown below the rows and as the account popup's subtitle.
 */
@Composable
fun OpenSubtitlesAccountScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    // The subtitle service is taken from the Koin container.
    val service = koinInject<SubtitleService>()
    val address by vm.settings.subtitleServiceUrl.collectAsState()
    val user by vm.settings.subtitleUsername.collectAsState()
    var editing by remember { mutableStateOf<Int?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val icons = OpenSubtitlesAccountIcons
    val help = stringResource(R.string.settings_form_field_help)
    Column(Modifier.fillMaxSize()) {
        Text(stringResource(R.string.settings_subtitle_service), color = StageColors.text, style = stageText(32, 800))
        Spacer(Modifier.height(18.mpx))
        SettingsPopupRow(stringResource(R.string.subtitles_address), { editing = ADDRESS }, icons.addressIcon, value = address)
        // Opening the account popup clears an earlier refusal.
        SettingsPopupRow(stringResource(R.string.subtitles_account), { message = null; editing = ACCOUNT }, icons.accountIcon,
            value = user.ifEmpty { stringResource(R.string.subtitles_signed_out) })
        // The sign-out row exists only while a username is stored, and its scope leaves
        // composition together with the row.
        if (user.isNotEmpty()) {
            val scope = rememberCoroutineScope()
            SettingsPopupRow(stringResource(R.string.subtitles_sign_out), { scope.launch { service.signOut() } }, icons.signOutIcon)
        }
        message?.let { Text(it, color = StageColors.warn, style = stageText(17, 600)) }
        Spacer(Modifier.height(18.mpx))
        StageButton(stringResource(R.string.common_back), onBack, primary = false)
    }
    when (editing) {
        ADDRESS -> {
            // This `remember` sits inside the branch, so it is dropped when the popup closes, and
            // each opening starts again from the stored address.
            var text by remember { mutableStateOf(address) }
            StagePopup({ editing = null }, stringResource(R.string.subtitles_address), width = 860.mpx) {
                val label = stringResource(R.string.subtitles_address)
                StageFieldRow(OwnTVIcon.SHARE, label, text, { text = it }, SettingHelp(label, help))
                // The trimmed address is saved through the view model's scope. The popup closes at
                // once and does not wait for the save.
                StageButton(stringResource(R.string.common_ok), { vm.update { setSubtitleServiceUrl(text.trim()) }; editing = null })
            }
        }
        ACCOUNT -> {
            // The username starts from the stored one, but the password always starts empty.
            var name by remember { mutableStateOf(user) }
            var password by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            // Resolved here because stringResource can only be called during composition, not
            // inside the coroutine.
            val refused = stringResource(R.string.subtitles_refused)
            StagePopup({ editing = null }, stringResource(R.string.subtitles_account), message, width = 860.mpx) {
                val userLabel = stringResource(R.string.setup_username)
                val passLabel = stringResource(R.string.setup_password)
                StageFieldRow(OwnTVIcon.PERSON, userLabel, name, { name = it }, SettingHelp(userLabel, help))
                StageFieldRow(OwnTVIcon.PERSON, passLabel, password, { password = it }, SettingHelp(passLabel, help), isPassword = true)
                StageButton(stringResource(R.string.subtitles_sign_in), {
                    // The guard ignores taps while a sign-in is still running.
                    if (!busy) scope.launch {
                        busy = true
                        // The try is used as an expression. On success, the popup closes and the
                        // message is cleared. A CancellationException is rethrown so that a
                        // cancelled scope is not shown as a refusal. Any other exception gives the
                        // refused text, plus ": " and the exception's message when it has one.
                        message = try {
                            service.signIn(name.trim(), password)
                            editing = null
                            null
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            refused + (e.message?.let { ": $it" } ?: "")
                        }
                        busy = false
                    }
                })
            }
        }
    }
}

/**
 * Distinct codes for `editing`; null means no popup is open.
 */
private const val ADDRESS = 0
private const val ACCOUNT = 1
