/*
 * Loads a local subtitle file through SubtitleController and reports any failure as an in-app
 * toast instead of throwing.
 */
package tv.own.owntv.features.shell

import java.io.File
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.ui.components.InAppToastState

/** Loads a local subtitle file and shows a toast if that fails. */
internal suspend fun applySubtitleFile(
    controller: SubtitleController,
    file: File,
    state: InAppToastState,
    subtitleLoadFailed: String
) {
    // The exception's own message is shown when present; subtitleLoadFailed is used only when that
    // message is null.
    runCatching { controller.applyLocal(file) }
        .onFailure { state.show(it.message ?: subtitleLoadFailed) }
}
