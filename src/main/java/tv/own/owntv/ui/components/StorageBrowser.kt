/*
 * A D-pad file browser over the device's storage volumes (internal storage, USB drives, SD
 * cards). Folders open in place, Back goes up one level and leaves at the top.
 */
package tv.own.owntv.ui.components

import android.content.Context
import android.os.storage.StorageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** What a [StorageBrowser] picks. */
enum class BrowseMode {
    /** A file whose extension is one of the browser's extensions. */
    FILE,
}

/**
 * Shows [title] over a list of folders and files; picking a file calls [onAccept]. Only files with
 * one of [extensions] (with or without the dot, any case) are listed; an empty collection lists
 * every file. Back at the top level calls [onBack].
 */
@Composable
fun StorageBrowser(
    title: String,
    mode: BrowseMode,
    onAccept: (File) -> Unit,
    onBack: () -> Unit,
    extensions: Collection<String>,
) {
    val context = LocalContext.current
    val roots = remember { storageRoots(context) }
    // null is the list of volumes; with a single volume the browser starts inside it.
    var path by rememberSaveable { mutableStateOf(roots.singleOrNull()?.path) }
    val dir = path?.let(::File)
    val entries by produceState(emptyList<File>(), path) {
        value = if (dir == null) roots else withContext(Dispatchers.IO) { browserEntries(dir, mode, extensions) }
    }
    val goUp: () -> Unit = {
        when {
            dir == null || (dir in roots && roots.size == 1) -> onBack()
            dir in roots -> path = null
            else -> path = dir.parent
        }
    }
    BackHandler(onBack = goUp)
    val first = remember { FocusRequester() }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 96.mpx, vertical = 64.mpx),
        verticalArrangement = Arrangement.spacedBy(8.mpx),
    ) {
        Text(title, color = StageColors.text, style = stageText(34, 700))
        Text(dir?.path.orEmpty(), color = StageColors.muted, style = stageText(18, 500))
        LazyColumn(Modifier.padding(top = 24.mpx), verticalArrangement = Arrangement.spacedBy(4.mpx)) {
            if (dir != null) {
                item(key = "..") {
                    StageMenuItem(
                        stringResource(R.string.components_storage_up),
                        goUp,
                        Modifier.focusRequester(first),
                        icon = OwnTVIcon.CHEVRON_LEFT,
                    )
                }
            }
            items(entries, key = { it.path }) { entry ->
                StageMenuItem(
                    title = if (dir == null) volumeLabel(context, entry) else entry.name,
                    onClick = { if (entry.isDirectory) path = entry.path else onAccept(entry) },
                    modifier = if (dir == null && entry == entries.first()) Modifier.focusRequester(first) else Modifier,
                    icon = if (entry.isDirectory) OwnTVIcon.FOLDER else OwnTVIcon.DOWNLOADS,
                )
            }
            if (entries.isEmpty()) {
                item(key = "empty") {
                    val empty = if (dir == null) R.string.components_storage_no_volumes else R.string.components_storage_empty
                    Text(stringResource(empty), color = StageColors.dim, style = stageText(20, 500), modifier = Modifier.padding(22.mpx))
                }
            }
        }
    }
    // Each folder starts with focus on its first row.
    LaunchedEffect(path, entries.isEmpty()) {
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
}

/**
 * The visible contents of [dir]: folders first, then the files [mode] accepts, each group sorted
 * by name. Hidden entries are left out.
 */
internal fun browserEntries(dir: File, mode: BrowseMode, extensions: Collection<String>): List<File> {
    val wanted = extensions.map { it.removePrefix(".").lowercase() }.toSet()
    val visible = dir.listFiles().orEmpty().filter { !it.isHidden }
    val folders = visible.filter { it.isDirectory }
    val files = when (mode) {
        BrowseMode.FILE -> visible.filter { it.isFile && (wanted.isEmpty() || it.extension.lowercase() in wanted) }
    }
    val byName = compareBy<File, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
    return folders.sortedWith(byName) + files.sortedWith(byName)
}

/** The mounted storage volumes: the part of each app-specific external dir before "/Android/". */
private fun storageRoots(context: Context): List<File> =
    context.getExternalFilesDirs(null).filterNotNull().mapNotNull { appDir ->
        val cut = appDir.path.indexOf("/Android/")
        if (cut > 0) File(appDir.path.substring(0, cut)) else null
    }.distinct()

private fun volumeLabel(context: Context, root: File): String =
    context.getSystemService(StorageManager::class.java)?.getStorageVolume(root)?.getDescription(context) ?: root.path
