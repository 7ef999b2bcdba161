/*
 * Draws the profile rows of a setup step: a name field, an avatar cycler, an own-picture row, a
 * kids switch and a PIN field. All values live in MutableState holders owned by the caller, so
 * every edit goes back to the caller and recomposes these rows. The picture row only raises the
 * choosingPicture flag and does no picking here.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.mpx

/** Perfil: nombre + avatar + foto propia + kids + PIN. */
@Composable
private fun ColumnScope.profileStepContent(
    nameLabel: String,
    fieldHelp: String,
    nameFocus: FocusRequester,
    pinLabel: String,
    nameDelegate: MutableState<String>, avatarIdDelegate: MutableIntState, pictureDelegate: MutableState<java.io.File?>, choosingPictureDelegate: MutableState<Boolean>, isKidsDelegate: MutableState<Boolean>, pinDelegate: MutableState<String>
) {
    // Property delegation makes each read and write go to the caller's state holder, so the values
    // are not local copies.
    var name by nameDelegate
    var avatarId by avatarIdDelegate
    var customPicture by pictureDelegate
    var choosingPicture by choosingPictureDelegate
    var isKids by isKidsDelegate
    var pin by pinDelegate
    StageFieldRow(
        icon = OwnTVIcon.PENCIL,
        label = nameLabel,
        value = name,
        onValueChange = { name = it },
        help = SettingHelp(nameLabel, fieldHelp),
        modifier = Modifier.focusRequester(nameFocus),
        placeholder = stringResource(R.string.profiles_name_hint)
    )
    // Eleven avatar choices, from -1 to 9.
    val avatarIds = (-1..9).toList()
    // An avatarId outside the list gives -1 from indexOf, which is raised to 0, so cycling then
    // starts from the first entry (-1).
    val avatarIndex = avatarIds.indexOf(avatarId).coerceAtLeast(0)
    // Clicking steps forward with wrap-around: index 10 gives (10+1)%11=0, so id 9 goes to -1. In
    // onStep, size is added before the modulo so that backward steps stay positive: index 0 with
    // dir -1 gives (0-1+11)%11=10, so id -1 goes to 9. Both lambdas are keyed on avatarIndex, so
    // they are rebuilt after each change.
    StageSettingRow(
        icon = OwnTVIcon.PERSON,
        title = stringResource(R.string.setup_avatar),
        subtitle = stringResource(R.string.setup_avatar_line),
        value = SettingValue.Custom { AvatarStrip(avatarIds, avatarId) },
        onClick = remember(avatarIds, avatarIndex) { { avatarId = avatarIds[(avatarIndex + 1) % avatarIds.size] } },
        onStep = remember(avatarIds, avatarIndex) {
            { dir -> avatarId = avatarIds[(avatarIndex + dir + avatarIds.size) % avatarIds.size] }
        }
    )
    // With no custom picture the value is null, so the row shows no preview.
    StageSettingRow(
        icon = OwnTVIcon.IMAGE,
        title = stringResource(R.string.profiles_avatar_own_picture),
        subtitle = null,
        value = customPicture?.let { picture ->
            SettingValue.Custom {
                OwnTVAvatar(
                    id = avatarId,
                    modifier = Modifier.size(34.mpx),
                    pictureUrl = picture.absolutePath
                )
            }
        },
        onClick = { choosingPicture = true }
    )
    StageSettingRow(
        icon = OwnTVIcon.FAVORITE,
        title = stringResource(R.string.profiles_kids),
        subtitle = stringResource(R.string.profiles_kids_description),
        value = SettingValue.Switch(isKids),
        onClick = { isKids = !isKids }
    )
    // Any edit longer than six characters or with a non-digit is dropped whole, and the old PIN
    // stays; for example, typing "12a" leaves "12". An empty PIN is accepted.
    StageFieldRow(
        icon = OwnTVIcon.PENCIL,
        label = pinLabel,
        value = pin,
        onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) pin = it },
        help = SettingHelp(pinLabel, fieldHelp),
        placeholder = stringResource(R.string.profiles_pin_digits),
        isPassword = true,
        keyboardType = KeyboardType.NumberPassword
    )
}
