/*
 * Draws one match's headline scoreline as a single row, with the home crest and name on the left,
 * a large centred score, and the away name and crest on the right. If either side is missing, the
 * match is drawn by Sides instead. The spoiler flag hides the numbers but keeps the layout.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
private fun FeaturedScore(m: Match, spoiler: Boolean) {
  val home = m.home
  val away = m.away
  // The two-column layout needs both sides, so a null on either one hands the whole match to Sides
  // and returns early.
  if (home == null || away == null) {
    Sides(m, spoiler)
    return
  }
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 12.mpx),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Both team rows take weight 1f and split the space left by the score equally, so the score
    // stays centred whatever the name lengths.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.spacedBy(13.mpx),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Crest(home.team, 60)
      Text(
        teamLabel(home.team),
        color = StageColors.text,
        style = stageText(21, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
    }
    // Each score is formatted for the match's sport by scoreText. With spoiler on, the dashes keep
    // the slot filled without showing the result.
    Text(
      text =
        if (spoiler) "– : –"
        else "${scoreText(m.sport,home.score)} – ${scoreText(m.sport,away.score)}",
      modifier = Modifier.padding(horizontal = 18.mpx),
      color = StageColors.text,
      style = stageText(51, 800),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    // With Alignment.End, the away name and crest sit against the right edge, mirroring the home
    // row.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.spacedBy(13.mpx, Alignment.End),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        teamLabel(away.team),
        color = StageColors.text,
        style = stageText(21, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Crest(away.team, 60)
    }
  }
}
