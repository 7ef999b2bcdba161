/*
 * Covers whatever is on screen with a page-coloured backdrop and a storage browser that lists only
 * jpg, jpeg, png and webp files, and shows a clear pill only when the profile already has a
 * picture. Picking a file, clearing and going back are handed straight to the caller's callbacks.
 */
package tv.own.owntv.features.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.io.File
import tv.own.owntv.R
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.StorageBrowser
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.mpx

/** Picks an image file for a profile's own picture, over whatever is showing. */
@Composable
fun ProfilePictureChooser(
    hasPicture: Boolean,
    onPick: (File) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The backdrop is the palette's page colour, so nothing beneath the chooser shows through.
    Box(Modifier.fillMaxSize().background(LocalStagePalette.current.page)) {
        StorageBrowser(
            stringResource(R.string.profiles_picture_title),
            BrowseMode.FILE,
            onAccept = onPick,
            onBack = onDismiss,
            extensions = listOf("jpg", "jpeg", "png", "webp"),
        )
        // Without a picture there is nothing to clear, so the pill is left out.
        if (hasPicture) {
            // As a later child of the Box it is drawn over the browser, aligned to the top end and
            // kept off the edges by the padding.
            StagePill(
                stringResource(R.string.profiles_picture_clear),
                onClear,
                Modifier.align(Alignment.TopEnd).padding(top = 56.mpx, end = 96.mpx),
            )
        }
    }
}
