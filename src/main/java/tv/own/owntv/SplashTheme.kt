/*
 * On Android 13 and later, chooses the splash screen theme from the animation level; older
 * versions skip the call.
 */
package tv.own.owntv

import android.os.Build

import androidx.compose.runtime.State

import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.theme.AnimationLevel

internal fun MainActivity.applySplashTheme(animationLevel: State<AnimationLevel>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        splashScreen.setSplashScreenTheme(
            if (animationLevel.value == AnimationLevel.OFF) {
                stillLaunchTheme(AppIconSwitcher.applied(this))
            } else {
                // Passing 0 falls back to the splash theme declared in the manifest.
                0
            },
        )
    }
}
