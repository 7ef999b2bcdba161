/*
 * Checks SettingsRepository persistence and the small value rules around it. The first test writes
 * through one repository and reads through a fresh one on the same context, so each value must
 * survive in storage rather than only in memory. The other tests cover cycling the mini-player
 * size and position, binding encode and parse, guide refresh thresholds, and the app icon and
 * language stores.
 */
package tv.own.owntv.core.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.player.MiniPlayerSize
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.UiZoom

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedSettingsAreReadBackByANewRepository() = runBlocking {
        val first = SettingsRepository(context)
        val bindings = listOf(
            RemoteShortcutBinding(183, RemoteShortcutAction.OPEN_GUIDE, RemoteShortcutPress.SHORT),
            RemoteShortcutBinding(183, RemoteShortcutAction.ENTER_MINI_PLAYER, RemoteShortcutPress.LONG),
        )
        first.setUpdateCheckOnStart(false)
        first.setMiniPlayerSizePct(40)
        first.setMiniPlayerPosition(MiniPlayerPosition.TOP_LEFT.name)
        first.setAutoFrameRatePrompted()
        first.setReminderMode(SettingsRepository.ReminderMode.NOTIFY)
        first.setAnimationLevel(AnimationLevel.OFF)
        // 500 is beyond the zoom range and is read back as UiZoom.MAX.
        first.setUiZoom(500)
        first.setFontCustomization(FontCustomization("serif", 115))
        first.setClockColors(ClockColors(0xFF112233.toInt(), 0x80FFFFFF.toInt()))
        first.setRemoteShortcutBindings(bindings)
        first.setEpgAutoRefresh(7L, EpgRefresh(EpgAutoRefresh.HOURS_12))
        // Guide refresh is stored per guide id, and both entries come back together as one map.
        first.setEpgAutoRefresh(9L, EpgRefresh(EpgAutoRefresh.OFF))
        first.setPanelShares(PanelShares(20, 50, 0))
        first.setRestoreMarker("favourites")
        // Clearing the restore marker after setting it leaves incompleteRestore null on reload.
        first.clearRestoreMarker()

        val second = SettingsRepository(context)
        assertEquals(false, second.updateCheckOnStart.value)
        assertEquals(40, second.miniPlayerSizePct.value)
        assertEquals("TOP_LEFT", second.miniPlayerPosition.value)
        assertEquals(true, second.autoFrameRatePrompted.value)
        // Having been prompted does not turn auto frame rate on.
        assertEquals(false, second.autoFrameRate.value)
        assertEquals(SettingsRepository.ReminderMode.NOTIFY, second.reminderMode.value)
        assertEquals(AnimationLevel.OFF, second.animationLevel.value)
        assertEquals(UiZoom.MAX, second.uiZoom.value)
        assertEquals(FontCustomization("serif", 115), second.fontCustomization.value)
        assertEquals(ClockColors(0xFF112233.toInt(), 0x80FFFFFF.toInt()), second.clockColors.value)
        assertEquals(bindings, second.remoteShortcutBindings.value)
        assertEquals(
            mapOf(7L to EpgRefresh(EpgAutoRefresh.HOURS_12), 9L to EpgRefresh(EpgAutoRefresh.OFF)),
            second.epgAutoRefresh.value,
        )
        assertEquals(PanelShares(20, 50, 0), second.panelShares.value)
        assertNull(second.incompleteRestore.value)
        // activeProfileId is never set in this test and reads as -1.
        assertEquals(-1L, second.activeProfileId.value)
    }

    @Test
    fun cyclingAndParsingRules() {
        // Sizes step by 5 from 25 to 40, then wrap back to 25.
        assertEquals(listOf(30, 35, 40, 25), listOf(25, 30, 35, 40).map(MiniPlayerSize::next))
        // 43 is not one of the steps and also maps to 25.
        assertEquals(25, MiniPlayerSize.next(33 + 10))
        assertEquals(MiniPlayerPosition.TOP_LEFT, MiniPlayerPosition.BOTTOM_LEFT.next())
        // An unknown name falls back to DEFAULT instead of throwing.
        assertEquals(MiniPlayerPosition.DEFAULT, MiniPlayerPosition.fromName("MIDDLE"))

        val binding = RemoteShortcutBinding(19, RemoteShortcutAction.PLAY_PAUSE, RemoteShortcutPress.LONG)
        assertEquals(binding, RemoteShortcutBinding.parse(binding.encode()))
        // parse returns null when either the action name or the key code fails to parse.
        assertNull(RemoteShortcutBinding.parse("19:NOT_AN_ACTION:LONG"))
        assertNull(RemoteShortcutBinding.parse("x:PLAY_PAUSE:LONG"))

        // 12 hours is 12 × 3,600 × 1,000 = 43,200,000 ms; OFF has no threshold.
        assertEquals(43_200_000L, EpgRefresh(EpgAutoRefresh.HOURS_12).thresholdMs)
        assertNull(EpgRefresh(EpgAutoRefresh.OFF).thresholdMs)
    }

    @Test
    fun appIconAndLanguageChoicesPersist() {
        // Before any change, the applied icon is the first AppIcon entry.
        assertEquals(AppIcon.entries.first(), AppIconSwitcher.applied(context))
        AppIconSwitcher.apply(context, AppIcon.NEON)
        assertEquals(AppIcon.NEON, AppIconSwitcher.applied(context))

        LocaleStore(context).setLanguageTag("pt-BR")
        val store = LocaleStore(context)
        assertEquals("pt-BR", store.languageTag.value)
        // A new LocaleStore reads back the saved tag, and wrap returns a context whose first
        // locale has the language pt.
        assertEquals("pt", store.wrap(context).resources.configuration.locales[0].language)
    }
}
