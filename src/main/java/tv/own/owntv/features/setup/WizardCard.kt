package tv.own.owntv.features.setup

import tv.own.owntv.ui.components.OwnTVIcon

/** A selectable option card in the wizard. */
class WizardCard(val icon: OwnTVIcon, val title: String, val line: String, val onClick: () -> Unit)
