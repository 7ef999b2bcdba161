/*
 * Renders the competitor section of a match card in the sports hub. When a match has fewer than
 * two competitors, it shows the title and subtitle. Otherwise it draws a row for each of home and
 * away, with a crest, a team label and an optional score. Losers are dimmed, and spoiler mode
 * hides the scores.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

// Lays out the title and subtitle of a match, or one row per competitor with crest, name and score.
@Composable
private fun Sides(m: Match, spoiler: Boolean) {
    if (m.competitors.size < 2) {
        // Fewer than two competitors: show the match title and subtitle instead.
        Spacer(Modifier.height(12.mpx))
        Text(
            m.title,
            color = StageColors.text,
            style = stageText(21, weight = 700),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        m.subtitle?.let {
            // When the subtitle is null, no second line is drawn.
            Text(it, color = StageColors.muted, style = stageText(19, weight = 600),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        return
    }
    // Rows follow home then away, and null sides are dropped, so a list of two or more competitors
    // can still show fewer than two rows.
    listOfNotNull(m.home, m.away).forEach { comp ->
        Spacer(Modifier.height(12.mpx))
        // Only an explicit false dims a side, so a null winner keeps the normal color.
        val loser = comp.winner == false
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.mpx)) {
            Crest(comp.team, 42)
            Text(teamLabel(comp.team), modifier = Modifier.weight(1f),
                style = stageText(21, weight = 700),
                color = if (loser) StageColors.muted else StageColors.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // No score is shown while the state is PRE or while off is true.
            if (m.state != MatchState.PRE && !m.off) {
                // Spoiler mode hides the score behind a dash.
                val score = if (spoiler) "\u2013" else scoreText(m.sport, comp.score)
                // Scores longer than two characters, such as "102", use the smaller 21 size. A
                // dash or "3" is short enough for 27.
                Text(score, style = stageText(if (score.length > 2) 21f else 27f, weight = 800),
                    color = if (loser) StageColors.muted else StageColors.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
