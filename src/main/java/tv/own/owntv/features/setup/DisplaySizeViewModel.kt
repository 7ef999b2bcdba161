package tv.own.owntv.features.setup

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.UiZoom

/** The display settings of the setup wizard: UI zoom, font size, motion and the app icon. */
class DisplaySizeViewModel(
    private val context: Context,
    private val settings: SettingsRepository,
) : ViewModel() {
    val uiZoomPercent: StateFlow<Int> = settings.uiZoom

    val fontSizePercent: StateFlow<Int> = settings.fontCustomization.map { it.sizePercent }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.fontCustomization.value.sizePercent)

    private val icon = MutableStateFlow(AppIconSwitcher.applied(context))
    val appIcon: StateFlow<AppIcon> = icon.asStateFlow()

    val availableIcons: List<AppIcon> = AppIcon.entries

    /** The zoom one step (5 %) from [current] in direction [dir], kept in range. */
    fun nextUiZoom(current: Int, dir: Int): Int = UiZoom.clamp(current + ZOOM_STEP * dir)

    fun setUiZoom(percent: Int) {
        viewModelScope.launch { settings.setUiZoom(percent) }
    }

    /** Moves the font size to the next or previous of the offered sizes, wrapping around. */
    fun cycleFontSize(dir: Int) {
        val current = settings.fontCustomization.value
        val index = FONT_SIZES.indexOf(current.sizePercent).coerceAtLeast(FONT_SIZES.indexOf(100))
        val next = FONT_SIZES[(index + dir).mod(FONT_SIZES.size)]
        viewModelScope.launch { settings.setFontCustomization(current.copy(sizePercent = next)) }
    }

    fun cycleMotionStyle(dir: Int) {
        val levels = AnimationLevel.entries
        val next = levels[(settings.animationLevel.value.ordinal + dir).mod(levels.size)]
        viewModelScope.launch { settings.setAnimationLevel(next) }
    }

    fun pickIcon(icon: AppIcon) {
        AppIconSwitcher.apply(context, icon)
        this.icon.value = icon
    }

    /** Back to 100 % zoom and font size, full motion and the first icon. */
    fun reset() {
        viewModelScope.launch {
            settings.setUiZoom(UiZoom.DEFAULT)
            settings.setFontCustomization(settings.fontCustomization.value.copy(sizePercent = 100))
            settings.setAnimationLevel(AnimationLevel.FULL)
        }
        pickIcon(AppIcon.entries.first())
    }

    private companion object {
        const val ZOOM_STEP = 5
        val FONT_SIZES = listOf(85, 100, 115, 130, 150)
    }
}
