/*
 * Renders the profile-creation step of the setup wizard as a form for a name, an avatar, a kid
 * flag, an optional PIN and an optional picture file, all held in remembered Compose state. The
 * form sits inside WizardFrame, whose primary action passes the collected values to onCreate only
 * when the form is valid. Setting picking to true overlays ProfilePictureChooser, and its
 * callbacks write the chosen file back into the form state and close the overlay.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.io.File
import tv.own.owntv.R
import tv.own.owntv.features.profiles.ProfilePictureChooser

    /**
     * onCreate receives the PIN as null when the field is blank. avatarId is passed exactly as
     * held, so it is -1 if the user never picks an avatar.
     */
    @Composable
    private fun ProfileStep(onCreate: (name: String, avatarId: Int, isKid: Boolean, pin: String?, picture: File?) -> Unit, onBack: () -> Unit) {
        var name by remember { mutableStateOf("") }
        // Starts at -1, and nothing in the validity check requires a different value before
        // creation.
        var avatarId by remember { mutableIntStateOf(-1) }
        var isKid by remember { mutableStateOf(false) }
        var pin by remember { mutableStateOf("") }
        var picture by remember { mutableStateOf<File?>(null) }
        var picking by remember { mutableStateOf(false) }
        // Attached to the name field below, so that field is the focus target the wizard requests
        // first.
        val firstFocus = rememberFirstFocus()
        // A PIN is optional, but when given it needs at least four characters.
        val valid = name.isNotBlank() && (pin.isEmpty() || pin.length >= 4)
        val nameLabel = stringResource(R.string.profiles_name)
        val pinLabel = stringResource(R.string.profiles_optional_pin)
        val formHelp = stringResource(R.string.settings_form_field_help)
        WizardFrame(
            step = WizardStep.PROFILE,
            title = stringResource(R.string.profiles_gate_title),
            subtitle = stringResource(R.string.setup_profile_sub),
            back = WizardAction(stringResource(R.string.common_back), onBack),
            primary = WizardAction(stringResource(R.string.setup_create_profile), remember(valid, onCreate) {
                {
                    // Repeats the check even though the action is already disabled when invalid,
                    // so a call to the lambda through any other path cannot create an invalid
                    // profile.
                    if (valid) {
                        // For example, pin "" is sent as null, while pin "1234" is sent unchanged.
                        onCreate(name, avatarId, isKid, pin.ifBlank { null }, picture)
                    }
                }
            }, enabled = valid),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.Medium)) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    singleLine = true, label = { Text(nameLabel) },
                    modifier = Modifier.fillMaxWidth().focusRequester(firstFocus).clearAndSetSemantics { contentDescription = "$nameLabel $formHelp" },
                )
                AvatarPicker(
                    selectedId = avatarId,
                    onSelected = { avatarId = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(onClick = { picking = true }) {
                    // Shows the chosen file's name once a picture is set, and the prompt string
                    // otherwise.
                    Text(picture?.name ?: stringResource(R.string.profiles_choose_picture))
                }
                Row(Modifier.fillMaxWidth().padding(Spacing.Small), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = isKid, onCheckedChange = { isKid = it })
                    Text(text = stringResource(R.string.profiles_kid), modifier = Modifier.padding(start = Spacing.Medium))
                }
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it },
                    singleLine = true, label = { Text(pinLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = "$pinLabel $formHelp" },
                )
            }
        }

        // Picture picker overlay — shown on top of the wizard when active.
        if (picking) {
            // The callbacks are remembered without keys, which is enough here because they only
            // assign through state delegates. Every path, including clearing, also resets picking,
            // which removes the overlay.
            val handlePick = remember { { file: File -> picture = file; picking = false } }
            val handleClear = remember { { picture = null; picking = false } }
            val handleDismiss = remember { { picking = false } }
            ProfilePictureChooser(
                hasPicture = picture != null,
                onPick = handlePick,
                onClear = handleClear,
                onDismiss = handleDismiss,
            )
        }
    }
