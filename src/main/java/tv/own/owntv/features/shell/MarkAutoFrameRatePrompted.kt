/*
 * Performs the same prompted-marker write as enableAutoFrameRatePrompt but skips its
 * setAutoFrameRate call.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.settings.SettingsRepository

/**
 * User declined the "Auto match frame rate" prompt: records it as asked through
 * [setAutoFrameRatePrompted], leaving the auto frame-rate setting unchanged.
 */
internal suspend fun markAutoFrameRatePrompted(
    settingsRepo: SettingsRepository,
) {
    settingsRepo.setAutoFrameRatePrompted()
}
