package tv.own.owntv.features.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.setup.displayText

/**
 * Localized message for a [SourceImporter.SetupFailure], read with the
 * current context's resources.
 */
@Composable
fun SourceImporter.SetupFailure.displayText(): String {
    return displayText(this, LocalContext.current.resources)
}
