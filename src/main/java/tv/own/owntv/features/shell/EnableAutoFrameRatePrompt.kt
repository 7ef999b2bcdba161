/*
 * Runs two settings writes in a fixed order: it enables auto frame rate first, then records the
 * prompt as answered.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.settings.SettingsRepository

/**
 * User accepted the "Auto match frame rate" prompt: enables the setting through
 * [setAutoFrameRate], then marks the prompt as shown via [setAutoFrameRatePrompted].
 */
internal suspend fun enableAutoFrameRatePrompt(
    settingsRepo: SettingsRepository,
) {
    settingsRepo.setAutoFrameRate(true)
    // This runs only after the setting write returns, so if that write throws, the prompt stays
    // unmarked.
    settingsRepo.setAutoFrameRatePrompted()
}
