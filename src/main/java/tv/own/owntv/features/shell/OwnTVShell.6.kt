/*
 * Builds two pieces of shell text: a centred offline banner drawn on a glass surface, and the
 * optional detail line for a rail section. railDetail picks, for each section, the RailDetails
 * fields it needs and formats them through string resources. It returns null when that data is
 * absent, so the caller can leave the line out.
 */
package tv.own.owntv.features.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import java.text.NumberFormat
import tv.own.owntv.R
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

/** Full-width glass banner with the offline message, centred. */
@Composable
private fun OfflineBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .stageGlass(0.dp, true)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.content_offline_banner),
            color = StageColors.text,
            style = stageText(size = 25, weight = 600),
        )
    }
}

/** Secondary detail line for a rail section, or null when there is nothing to show. */
@Composable
private fun railDetail(
    section: MainSection,
    d: RailDetails,
): String? {
    return when (section) {
        MainSection.LIVE_TV -> d.lastChannel?.let {
            stringResource(R.string.shell_rail_detail_last, it)
        }
        MainSection.MOVIES -> d.resumeMovie?.let {
            stringResource(R.string.shell_rail_detail_resume, it)
        }
        MainSection.SERIES -> d.episode?.let {
            // The season and episode pill is formatted first and placed inside the show string,
            // which is then wrapped in the resume or next template.
            val pill = stringResource(R.string.content_season_episode, it.season, it.episode)
            val show = stringResource(R.string.shell_rail_detail_episode, it.series, pill)
            stringResource(if (it.resume) R.string.shell_rail_detail_resume else R.string.shell_rail_detail_next, show)
        }
        // A count of zero gives null. A nonzero count still needs downloadProgress, because a null
        // progress leaves pct null and drops the line. The count is passed as both the plural
        // quantity and the first argument.
        MainSection.DOWNLOADS -> d.downloading.takeIf { it != 0 }?.let { n ->
            val pct = d.downloadProgress?.let {
                // The percent instance multiplies by 100, so a progress of 0.45 formats as 45% in
                // English, using the first configured locale.
                NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0]).format(it)
            }
            pct?.let { p ->
                pluralStringResource(R.plurals.shell_rail_detail_downloads, n, n, p)
            }
        }
        // Only MORE always has a detail line, whatever RailDetails holds.
        MainSection.MORE -> stringResource(R.string.shell_rail_detail_more)
        else -> null // Other sections have no detail line.
    }
}
