/*
 * Maps each update failure kind to its string resource and resolves it for the current locale. The
 * when is used as a value over the enum, so adding a failure kind without a line here will not
 * compile.
 */
package tv.own.owntv.features.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.update.UpdateFailure

/** The status toast's line for a failed check or download. */
@Composable
fun UpdateFailure.updateFailureText(): String = stringResource(
    when (this) {
        UpdateFailure.UNREACHABLE -> R.string.update_failed_unreachable
        UpdateFailure.BAD_ANSWER -> R.string.update_failed_answer
        UpdateFailure.DOWNLOAD -> R.string.update_failed_download
        UpdateFailure.NO_INSTALLER -> R.string.update_failed_no_installer
    },
)
