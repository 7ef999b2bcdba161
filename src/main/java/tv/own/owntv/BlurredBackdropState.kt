/*
 * Sets a produced state to a blurred backdrop built from the background image path and root size,
 * or to null when backdrop assets are not needed.
 */
package tv.own.owntv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size

import tv.own.owntv.ui.theme.BlurredBackdrop

internal suspend fun ProduceStateScope<BlurredBackdrop?>.produceBlurredBackdropState(
    needsBackdropAssets: Boolean,
    supportsFrostPyramid: Boolean,
    rootSizePx: MutableState<Size>,
    bgImagePath: State<String>,
) {
    // A root size with either side zero or negative, such as 0x0 before layout, also yields null
    // instead of a backdrop.
    value = if (!needsBackdropAssets || rootSizePx.value.width <= 0f || rootSizePx.value.height <= 0f) {
        null
    } else {
        produceBlurredBackdrop(
            bgImagePath.value,
            rootSizePx.value,
            supportsFrostPyramid,
        )
    }
}
