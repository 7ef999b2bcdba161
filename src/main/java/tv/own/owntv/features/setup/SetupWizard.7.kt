/*
 * Two private setup-wizard composables. AvatarStrip shows a wrapping window of avatar ids
 * beginning at the chosen one, rings the chosen avatar and adds a "+n" count for the rest.
 * AddContentStep builds the playlist step inside WizardFrame, with a skip action and a card list
 * that grows when other playlists exist.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.getMpx
import tv.own.owntv.ui.theme.getStageAccent
import tv.own.owntv.ui.theme.stageText

/** Up to six avatars starting at the chosen one, with a count of the ones left out. */
@Composable
private fun AvatarStrip(ids: List<Int>, chosen: Int) {
    val stage = getStageAccent()
    // indexOf gives -1 when chosen is not in the list, so the window then starts at the first id.
    val start = ids.indexOf(chosen).coerceAtLeast(0)
    // Takes at most six ids and wraps with modulo. With 8 ids and chosen at index 5, the strip
    // shows indices 5, 6, 7, 0, 1, 2. An empty list gives an empty range, so the modulo never
    // runs.
    val shown = (0 until 6.coerceAtMost(ids.size)).map { ids[(start + it) % ids.size] }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.getMpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each avatar sits in a 34-unit box with a 30-unit image. Only the chosen id gets the
        // 2-unit accent circle border.
        shown.forEach { id ->
            Box(
                Modifier
                    .size(34.getMpx())
                    .then(
                        if (id == chosen) Modifier.border(2.getMpx(), stage.accent, CircleShape)
                        else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                OwnTVAvatar(id, Modifier.size(30.getMpx()))
            }
        }
        // The count appears only when ids were left out. With 8 ids, six are shown and the text
        // reads "+2".
        if (ids.size > shown.size) {
            Text(
                "+${localizedInteger(ids.size - shown.size, false)}",
                style = 17.stageText(700),
                color = StageColors.muted,
            )
        }
    }
}

/** Wizard step for adding a playlist: from the phone, typed in, another profile's playlists, or a backup import. */
@Composable
private fun AddContentStep(
    hasExisting: Boolean,
    onPhone: () -> Unit,
    onType: () -> Unit,
    onExisting: () -> Unit,
    onImport: () -> Unit,
    onSkip: () -> Unit,
) {
    // The value from rememberFirstFocus is handed to WizardCards together with the card list.
    val focus = rememberFirstFocus()
    WizardFrame(
        current = WizardStep.PLAYLIST,
        title = stringResource(R.string.setup_add_playlist),
        subtitle = stringResource(R.string.setup_add_playlist_description),
        WizardAction(stringResource(R.string.setup_skip_for_now), onSkip),
        null,
        null,
    ) {
        // The cards keep their insertion order: phone, typed entry, the optional existing card,
        // then import.
        WizardCards(buildList {
            add(WizardCard(OwnTVIcon.PHONE,
                stringResource(R.string.setup_from_phone),
                stringResource(R.string.setup_phone_card_line),
                onPhone))
            add(WizardCard(OwnTVIcon.PENCIL,
                stringResource(R.string.settings_add_type_here),
                stringResource(R.string.settings_line_add_type_here),
                onType))
            // This card is added only when hasExisting is true, so the step shows three or four
            // cards.
            if (hasExisting) add(WizardCard(OwnTVIcon.PLAYLIST,
                stringResource(R.string.setup_existing),
                stringResource(R.string.setup_use_other_profile_playlists),
                onExisting))
            add(WizardCard(OwnTVIcon.DOWNLOADS,
                stringResource(R.string.setup_import),
                stringResource(R.string.setup_restore_backup_file),
                onImport))
        }, focus)
    }
}
