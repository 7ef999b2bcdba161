/*
 * Handles focus on a single hero item. On gain it records the index, updates the view model and
 * notifies the parent; on loss it clears the index only if this item still holds it.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableState
import tv.own.owntv.player.HeroPreviewEngine

internal class HeroItemFocusHandler(
    private val heroPreviewEngine: HeroPreviewEngine,
    private val vm: HomeViewModel,
    private val onChildFocused: () -> Unit,
    private val previewIndex: MutableState<Int>,
    private val inRows: MutableState<Boolean>,
    private val focusedHeroIndex: MutableState<Int>,
) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, hasFocus: Boolean) {
        if (hasFocus) {
            // Refocusing the item that owns the preview keeps the preview running; for example,
            // previewIndex 2 with index 3 stops it.
            if (previewIndex.value != index) {
                heroPreviewEngine.stop()
                previewIndex.value = -1
            }
            inRows.value = true
            focusedHeroIndex.value = index
            vm.onHeroUserNavigate(index)
            vm.setHeroFocused(true)
            onChildFocused()
        } else if (focusedHeroIndex.value == index) {
            focusedHeroIndex.value = -1
        }
    }
}
