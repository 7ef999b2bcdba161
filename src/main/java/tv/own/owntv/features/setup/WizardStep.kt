package tv.own.owntv.features.setup

/** The setup wizard's steps. */
enum class WizardStep { LANGUAGE, DISPLAY, PROFILE, PLAYLIST, READY }
