/*
 * Tracks focus on the hero area as a whole. On gaining focus it clears the row flag, the view
 * model's hero flag and any running preview, then notifies the parent; on losing focus it only
 * records the flag.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import tv.own.owntv.player.HeroPreviewEngine

internal class HeroFocusChangeHandler(
    private val heroFocused: MutableState<Boolean>,
    private val vm: HomeViewModel,
    private val heroPreviewEngine: HeroPreviewEngine,
    private val onChildFocused: () -> Unit,
    private val inRows: MutableState<Boolean>,
    private val previewIndex: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        heroFocused.value = focused
        if (focused) {
            inRows.value = false
            vm.setHeroFocused(false)
            heroPreviewEngine.stop()
            // -1 means no hero item owns the preview, and HeroItemFocusHandler compares against
            // that value.
            previewIndex.value = -1
            onChildFocused()
        }
    }
}
