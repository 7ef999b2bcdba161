/*
 * Keeps the screen on while keepAwake is true by adding or clearing the window's keep-screen-on
 * flag.
 */
package tv.own.owntv

import android.view.WindowManager

internal fun MainActivity.applyKeepAwake(keepAwake: Boolean) {
    if (keepAwake) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
