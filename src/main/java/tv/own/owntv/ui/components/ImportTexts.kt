package tv.own.owntv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.setup.SourceImporter.ImportCounts
import tv.own.owntv.core.setup.SourceImporter.ImportWarning
import tv.own.owntv.core.sync.ImportProgressDisplay

/** The progress row's title: the stage's name. */
@Composable
fun ImportProgressDisplay.primaryText(): String? = stringResource(title)

/** The progress row's detail: items done, out of the total when known; nothing before the first count. */
@Composable
fun ImportProgressDisplay.detailText(): String? = when {
    total != null -> stringResource(R.string.import_progress_of, done, total)
    done > 0 -> stringResource(R.string.import_progress_done, done)
    else -> null
}

/** "3 channels · 2 movies · 1 series", led by "Imported" for the import that just ran ([active]). */
@Composable
fun ImportCounts.summaryText(active: Boolean): String? {
    val text = stringResource(R.string.import_summary, channels, movies, series)
    return if (active) stringResource(R.string.import_summary_active, text) else text
}

@Composable
fun summaryText(counts: ImportCounts?): String? = counts?.summaryText(active = false)

@Composable
@JvmName("warningTextOf")
fun List<ImportWarning>.warningText(): String? =
    map { stringResource(it.text) }.takeIf { it.isNotEmpty() }?.joinToString("\n")

@Composable
fun warningText(warnings: List<ImportWarning>): String? = warnings.warningText()

/** The content types left out of the import, named. */
@Composable
@JvmName("remainderTextOf")
fun List<MediaType>.remainderText(): String? {
    val names = map {
        stringResource(
            when (it) {
                MediaType.LIVE -> R.string.import_kind_live
                MediaType.MOVIE -> R.string.import_kind_movies
                MediaType.SERIES -> R.string.import_kind_series
            },
        )
    }
    return names.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.import_remainder, it.joinToString(", ")) }
}

@Composable
fun remainderText(remainder: List<MediaType>): String? = remainder.remainderText()
