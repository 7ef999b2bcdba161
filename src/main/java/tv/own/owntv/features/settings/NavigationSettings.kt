package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.SettingsRepository.NavLength
import tv.own.owntv.core.settings.SettingsRepository.NavSize
import tv.own.owntv.core.settings.SettingsRepository.NavStyle

/** Steps of the idle rail's hiding time, in ms; 0 never hides it. */
private val hideAfterSteps = listOf(0, 3_000, 5_000, 10_000, 30_000)

/** Time colours of the shell's clock, as ARGB; the date line keeps its own colour. */
private val clockTimeColors = listOf(0xFFFFFFFF.toInt(), 0xFFFFB648.toInt(), 0xFF9BE3CB.toInt(), 0xFF8AB4FF.toInt())

private fun <T> List<T>.after(value: T): T = this[(indexOf(value) + 1).mod(size)]

/** The shell's navigation: the rail's style, size, length, when an idle rail hides, and the clock's colour. OK takes the next value. */
@Composable
fun NavigationSettingsPopup(vm: SettingsViewModel, onDismiss: () -> Unit) {
    val s = vm.settings
    val style by s.navStyle.collectAsState()
    val size by s.navSize.collectAsState()
    val length by s.navLength.collectAsState()
    val hideAfter by s.navHideAfterMs.collectAsState()
    val clock by s.clockColors.collectAsState()
    val icons = NavigationSettingsIcons
    tv.own.owntv.ui.stage.StagePopup(onDismiss, stringResource(R.string.settings_navigation)) {
        SettingsPopupRow(stringResource(R.string.settings_nav_style), { vm.update { setNavStyle(NavStyle.entries.after(style)) } },
            icons.styleIcon, value = style.words())
        SettingsPopupRow(stringResource(R.string.settings_nav_size), { vm.update { setNavSize(NavSize.entries.after(size)) } },
            icons.sizeIcon, value = size.words())
        SettingsPopupRow(stringResource(R.string.settings_nav_length), { vm.update { setNavLength(NavLength.entries.after(length)) } },
            icons.lengthIcon, value = length.words())
        SettingsPopupRow(stringResource(R.string.settings_nav_hide_after), { vm.update { setNavHideAfterMs(hideAfterSteps.after(hideAfter)) } },
            icons.hideAfterIcon,
            value = if (hideAfter == 0) stringResource(R.string.common_never) else stringResource(R.string.settings_seconds, hideAfter / 1000))
        SettingsPopupRow(stringResource(R.string.settings_nav_clock), { vm.update { setClockColors(ClockColors(clockTimeColors.after(clock.time), clock.date)) } },
            icons.clockIcon, value = "#%06X".format(clock.time and 0xFFFFFF))
    }
}
