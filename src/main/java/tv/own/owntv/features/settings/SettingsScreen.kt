/*
 * The Settings screen (MainSection.SETTINGS): a sheet of groups on the left — the pinned (quick)
 * rows, each settings group and the search — and the chosen group's rows on the right. Holding OK
 * on a row pins it to the quick rows or unpins it. Rows that open something show it in the right
 * pane (sources, the subtitle service) or as a popup (navigation).
 */
package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageGroupItem
import tv.own.owntv.ui.stage.StageSearchField
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Settings, opened at [start]. [openEpgAdd] opens the sources with the guide-address popup;
 * [onEpgAddHandled] tells the caller it has been taken. With [restoreFocus] (opened from More's
 * sheet) the page takes the focus, and [onRestored] tells the caller it has.
 */
@Composable
fun SettingsScreen(
    start: SettingsStart,
    modifier: Modifier = Modifier,
    openEpgAdd: Boolean = false,
    onEpgAddHandled: () -> Unit = {},
    restoreFocus: Boolean = false,
    onRestored: () -> Unit = {},
    vm: SettingsViewModel = koinViewModel(),
) {
    // group, search and query are reset whenever a new start arrives, since each remember is keyed
    // on it; a null group means the quick (pinned) rows.
    var group by remember(start) { mutableStateOf(start.group) }
    var search by remember(start) { mutableStateOf(start.search) }
    var query by remember(start) { mutableStateOf("") }
    // panel and epgAdd are not keyed on start, so an open page survives a new start.
    var panel by remember { mutableStateOf<SettingsPanel?>(null) }
    var epgAdd by remember { mutableStateOf(false) }
    // Acts only when openEpgAdd turns true; onEpgAddHandled lets the caller clear its flag so the
    // same request is not replayed. After that ManageSourcesScreen updates epgAdd through its
    // setter.
    LaunchedEffect(openEpgAdd) {
        if (openEpgAdd) {
            panel = SettingsPanel.SOURCES
            epgAdd = true
            onEpgAddHandled()
        }
    }
    val pinned by vm.quickPinnedKeys.collectAsState()
    // The page that opens (the rows More's sheet opened, a row's page, the rows again after it)
    // takes the focus on its first row; a page with no row leaves it on the sheet.
    val pageFocus = remember { FocusRequester() }
    val sheetFocus = remember { FocusRequester() }
    // Bumped on every page change, and each new value restarts the effect below; 0 means no page
    // has changed yet.
    var pageOpened by remember { mutableIntStateOf(0) }
    LaunchedEffect(pageOpened, restoreFocus) {
        // On first composition without a restore request, nothing takes the focus.
        if (pageOpened == 0 && !restoreFocus) return@LaunchedEffect
        // Waits one frame so the newly composed page has attached its focus targets before the
        // request.
        withFrameNanos { }
        // A failed or throwing request on the page becomes false and the sheet is tried next; the
        // combined result is not used.
        runCatching { pageFocus.requestFocus() }.getOrDefault(false) || runCatching { sheetFocus.requestFocus() }.getOrDefault(false)
        // Called after the attempt whether or not either target took the focus.
        onRestored()
    }
    // Navigation opens as a popup over the current page, so it does not bump pageOpened; the other
    // panels replace the right pane and pull the focus there.
    val open: (SettingsPanel) -> Unit = { panel = it; if (it != SettingsPanel.NAVIGATION) pageOpened++ }
    val close: () -> Unit = { panel = null; pageOpened++ }
    // Back closes only the sources, subtitles and metadata pages here; with no page open it
    // reaches handlers further out.
    BackHandler(enabled = panel == SettingsPanel.SOURCES || panel == SettingsPanel.SUBTITLES || panel == SettingsPanel.METADATA, onBack = close)

    Box(modifier.fillMaxSize()) {
        Column(
            Modifier.padding(start = 24.mpx, top = 24.mpx, bottom = 24.mpx).width(440.mpx).fillMaxHeight()
                .stageGlass(32.mpx, true).padding(horizontal = 16.mpx, vertical = 26.mpx).focusRequester(sheetFocus).focusGroup(),
        ) {
            Text(stringResource(R.string.common_nav_settings), Modifier.padding(start = 16.mpx, bottom = 12.mpx),
                color = StageColors.text, style = stageText(30, 800))
            // Choosing any sheet entry clears panel, closing an open page without bumping
            // pageOpened; the badge shows how many rows are pinned.
            StageGroupItem(stringResource(R.string.settings_quick), OwnTVIcon.STAR, { group = null; search = false; panel = null },
                value = "${pinned.size}", selected = !search && group == null && panel == null)
            settingsGroups.forEachIndexed { index, g ->
                StageGroupItem(stringResource(g.title), g.icon, { group = index; search = false; panel = null },
                    selected = !search && group == index && panel == null)
            }
            // Search keeps the last group, which is why every selected flag checks search first.
            StageGroupItem(stringResource(R.string.settings_search), OwnTVIcon.LIST, { search = true; panel = null },
                selected = search && panel == null)
        }
        // pageFocus sits on the right pane, so a request moves the focus into the page it holds; a
        // page with nothing focusable makes the request fail and the sheet is tried.
        Box(Modifier.padding(start = 520.mpx, top = 64.mpx, end = 64.mpx).fillMaxSize().focusRequester(pageFocus)) {
            when (panel) {
                SettingsPanel.SOURCES -> ManageSourcesScreen(vm, epgAdd, { epgAdd = it }, onBack = close)
                SettingsPanel.SUBTITLES -> OpenSubtitlesAccountScreen(vm, onBack = close)
                SettingsPanel.METADATA -> MetadataSettingsScreen(vm, onBack = close)
                SettingsPanel.SPORTS -> tv.own.owntv.features.sports.SportsSettingsScreen(onBack = close)
                else -> {
                    val rows = when {
                        // A blank query lists nothing; otherwise the trimmed query is matched
                        // case-insensitively inside the localised title, so " zoom" finds a title
                        // containing "Zoom".
                        search -> allSettingItems.filter { query.isNotBlank() && stringResource(it.title).contains(query.trim(), ignoreCase = true) }
                        // Quick rows keep catalog order, not the order they were pinned in.
                        group == null -> allSettingItems.filter { it.key in pinned }
                        else -> settingsGroups.getOrNull(group!!)?.items.orEmpty()
                    }
                    Column(Modifier.fillMaxSize()) {
                        if (search) {
                            StageSearchField(query, { query = it }, stringResource(R.string.settings_search), Modifier.fillMaxWidth())
                            Spacer(Modifier.height(16.mpx))
                        }
                        // The hint shows for an empty quick list and for a group index with no
                        // group, but never during search.
                        if (rows.isEmpty() && !search) {
                            Text(stringResource(R.string.settings_quick_empty), color = StageColors.muted, style = stageText(18, 500))
                        }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.mpx)) {
                            // A duplicate key would make LazyColumn throw, so catalog keys must
                            // stay unique.
                            items(rows, key = { it.key }) { item -> SettingItemRow(item, vm, item.key in pinned, open) }
                        }
                    }
                }
            }
        }
        // Drawn last in the Box, so it lies over both panes; dismissing clears panel without
        // bumping pageOpened.
        if (panel == SettingsPanel.NAVIGATION) NavigationSettingsPopup(vm, onDismiss = { panel = null })
    }
}

/** One row of [item]'s kind; holding OK pins or unpins it. */
@Composable
internal fun SettingItemRow(item: SettingItem, vm: SettingsViewModel, pinned: Boolean, onOpen: (SettingsPanel) -> Unit) {
    val title = stringResource(item.title)
    val note = if (pinned) stringResource(R.string.settings_pinned) else null
    // Pins or unpins by key, the same key the quick list filters on.
    val pin = { vm.togglePinned(item.key) }
    when (item) {
        is SettingItem.Toggle -> {
            val on by item.read(vm.settings).collectAsState()
            // Writes the opposite of the value collected in this composition, so OK flips whatever
            // is shown.
            StageSettingRow(item.icon, title, note, SettingValue.Switch(on), { vm.update { item.write(this, !on) } }, onLongClick = pin)
        }
        is SettingItem.Choice<*> -> {
            // One cast lets the generic ChoiceRow keep read, options, label and write on a single
            // type, since they all share the item's T.
            @Suppress("UNCHECKED_CAST")
            ChoiceRow(item as SettingItem.Choice<Any?>, title, note, vm, pin)
        }
        is SettingItem.Opens -> StageSettingRow(item.icon, title, note, SettingValue.Opens(null), { onOpen(item.panel) }, onLongClick = pin)
    }
}

/**
 * Stepper row for a Choice: it shows the label of the current value and writes the neighbouring
 * option.
 */
@Composable
private fun <T> ChoiceRow(item: SettingItem.Choice<T>, title: String, note: String?, vm: SettingsViewModel, pin: () -> Unit) {
    val current by item.read(vm.settings).collectAsState()
    // A value missing from options has index -1 and is coerced to 0; mod keeps the index in range
    // both ways, so with options 2, 4, 9 at index 0 and dir -1 it gives (-1).mod(3) = 2, which is
    // 9.
    val step: (Int) -> Unit = { dir ->
        val at = item.options.indexOf(current).coerceAtLeast(0)
        val next = item.options[(at + dir).mod(item.options.size)]
        vm.update { item.write(this, next) }
    }
    // OK steps forward the same as Right; holding OK pins the row instead.
    StageSettingRow(item.icon, title, note, SettingValue.Stepper(item.label(current)), { step(1) }, onStep = step, onLongClick = pin)
}
