package tv.own.owntv.features.setup

import androidx.compose.ui.focus.FocusRequester

/** A wizard button: label, click handler, optional focus requester and enabled state. */
class WizardAction(
    val label: String,
    val onClick: () -> Unit,
    val focus: FocusRequester? = null,
    val enabled: Boolean = true,
)
