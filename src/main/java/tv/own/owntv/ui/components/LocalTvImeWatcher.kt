package tv.own.owntv.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** Told when a text field opens or closes the on-screen keyboard, e.g. to pause key shortcuts. */
interface TvImeWatcher {
    fun onImeRequested()

    fun onImeDismissed()
}

/** The watcher of the current screen; null when nobody listens. */
val LocalTvImeWatcher = staticCompositionLocalOf<TvImeWatcher?> { null }
