/*
 * Mapped remote keys, Back, and mini-player media keys are handled in one pass, in that order, and
 * the first branch that claims an event returns. A mapped hold is tracked across calls through
 * shortcutKeyCode (0 when idle), shortcutHoldJob and shortcutLongFired. KeyDown records the key
 * and may arm a 600ms long-press coroutine, and KeyUp of the same key cancels it and resolves
 * short versus long. Unmapped keys, unconsumed releases and keys while the mini-player is hidden
 * all return false.
 */
package tv.own.owntv.features.shell

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.RemoteShortcutPress
import tv.own.owntv.player.PlaybackEngine

/**
 * Remote-shortcut, Back-key and mini-player playback interceptor: it tracks which mapped key
 * is currently held (for short-vs-long-press dispatch) and consumes the whole mapped-key
 * hold-to-release cycle, forwards Back releases to the back dispatcher, and handles playback
 * and channel keys while the mini-player is shown.
 */
internal class RemoteShortcutKeyHandler(
    private val backDispatcher: OnBackPressedDispatcher?,
    private val dockedEngine: PlaybackEngine,
    private val dockedZap: ((Int) -> Unit)?,
    private val remoteShortcutBindings: State<List<RemoteShortcutBinding>>,
    private val remoteShortcutsEnabled: State<Boolean>,
    private val shortcutKeyCode: MutableState<Int>,
    private val shortcutHoldJob: MutableState<Job?>,
    private val shortcutLongFired: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dispatchRemoteShortcut: (RemoteShortcutAction) -> Unit,
    private val playerMode: MutableState<PlayerMode>,
) : (KeyEvent) -> Boolean {
    /**
     * Branch order matters: a key bound as a shortcut is claimed before the Back or media-key
     * checks can see it.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Remote shortcuts: short / long presses of mapped keys run an action, and take
        // precedence over the built-in key handling when a mapping exists.
        val shortcutKey = e.nativeKeyEvent.keyCode
        // One key code may carry both a SHORT and a LONG binding. If every binding for the key is
        // a paging or jump action, the filtered list is empty and the key is not intercepted here.
        // For example, a key bound only to JUMP_TO_FIRST passes through.
        val binding = remoteShortcutBindings.value
            .filter { it.keyCode == shortcutKey }
            // Paging and jump actions are not handled here; those keys pass through.
            .filterNot {
                it.action == RemoteShortcutAction.PAGE_TOWARD_FIRST ||
                    it.action == RemoteShortcutAction.PAGE_TOWARD_LAST ||
                    it.action == RemoteShortcutAction.JUMP_TO_FIRST ||
                    it.action == RemoteShortcutAction.JUMP_TO_LAST
            }
        // With shortcuts disabled, a mapped key skips this block and is treated by the Back and
        // mini-player rules below.
        if (remoteShortcutsEnabled.value && binding.isNotEmpty()) {
            when (e.type) {
                KeyEventType.KeyDown -> {
                    // A new key-down while a different mapped hold is active supersedes it.
                    if (shortcutKeyCode.value != shortcutKey) {
                        shortcutHoldJob.value?.cancel()
                        shortcutKeyCode.value = shortcutKey
                        shortcutLongFired.value = false
                        // Without a LONG binding no timer is armed, and the SHORT action fires on
                        // release however long the key was held.
                        val longBinding = binding.firstOrNull { it.press == RemoteShortcutPress.LONG }
                        if (longBinding != null) {
                            shortcutHoldJob.value = scope.launch {
                                delay(600L)
                                // Only fire if this same mapped hold is still active.
                                if (shortcutKeyCode.value == shortcutKey) {
                                    shortcutLongFired.value = true
                                    dispatchRemoteShortcut(longBinding.action)
                                }
                            }
                        }
                    }
                    // Repeats of the held key are consumed; the short press fires on key-up.
                    return true
                }
                // A KeyUp of a mapped key that is not the tracked one is not consumed and falls
                // through to the checks below.
                KeyEventType.KeyUp -> if (shortcutKeyCode.value == shortcutKey) {
                    shortcutHoldJob.value?.cancel()
                    shortcutHoldJob.value = null
                    // Fire the short-press action only when no long-press already fired.
                    if (!shortcutLongFired.value) {
                        // Example: a release after 200ms leaves shortcutLongFired false and
                        // dispatches SHORT. A hold of 700ms with a LONG binding has already
                        // dispatched LONG and set the flag, so SHORT is skipped.
                        binding.firstOrNull { it.press == RemoteShortcutPress.SHORT }
                            ?.let { dispatchRemoteShortcut(it.action) }
                    }
                    // Resetting to 0 marks the hold as finished, so the next press of the same key
                    // is treated as a new hold.
                    shortcutKeyCode.value = 0
                    shortcutLongFired.value = false
                    return true
                }
                else -> Unit
            }
        }
        // Back: forward an uncancelled release to the back dispatcher. Claim the key only
        // when a dispatcher exists, so otherwise the default Back handling still runs.
        if (e.key == Key.Back) {
            // A canceled release does not trigger back navigation. Both KeyDown and KeyUp of Back
            // are consumed whenever a dispatcher exists.
            if (e.type == KeyEventType.KeyUp && !e.nativeKeyEvent.isCanceled) backDispatcher?.onBackPressed()
            return backDispatcher != null
        }
        // While the mini-player is up, Play/Pause keys drive the docked engine and channel
        // up/down zap through the docked zap callback.
        if (e.type == KeyEventType.KeyDown && playerMode.value == PlayerMode.MINI) {
            return when (e.key) {
                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                    dockedEngine.togglePlayPause()
                    true
                }

                // Channel up zaps by +1 and channel down by -1. When dockedZap is null the key is
                // left unconsumed.
                Key.ChannelUp -> dockedZap?.let { it(1); true } ?: false
                Key.ChannelDown -> dockedZap?.let { it(-1); true } ?: false
                else -> false
            }
        }
        return false
    }
}
