/*
 * Lays out the inside of a match card as one padded column: a top row with the league and day line
 * beside either a live mark or a status text, then the score area, then a footer held at the
 * bottom. The score area is chosen from whether the card is featured and the match's sport, and it
 * gets the spoiler-free flag from SportsConfig.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Sports that keep the sides layout even on featured cards. */
private val LINE_SCORE_SPORTS = setOf(Sport.TENNIS, Sport.CRICKET, Sport.GOLF, Sport.RACING)

/**
 * The body of a match card, padding included: the league and day line with the
 * live mark or status text, the score or sides, and the footer.
 */
@Composable
internal fun BoxScope.matchCardContent(
    m: Match,
    featured: Boolean,
    reminded: Boolean,
    config: SportsConfig,
    locale: Locale,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.mpx, vertical = 16.mpx),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Live matches leave the day out, so ph is null; listOfNotNull then drops it, together
            // with a missing subtitle or any subtitle on a card that is not featured.
            val ph = if (m.isLive()) null else dayOf(m.startMs, locale)
            // weight(1f) gives this text the width the status does not use, so a long league line
            // is cut with an ellipsis instead of pushing the status off the row.
            Text(
                listOfNotNull(
                    leagueName(m),
                    m.subtitle?.takeIf { featured },
                    ph,
                ).joinToString(stringResource(R.string.content_epg_bits_separator)),
                Modifier.weight(1f),
                color = StageColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = stageText(size = 16.5f, weight = 600),
            )
            // Matches that are off or in POST state show their own statusText, and every other
            // match shows its start time from timeText.
            val statusText =
                if (m.off) m.statusText
                else if (m.state == MatchState.POST) m.statusText
                else timeText(m.startMs)
            // A live match swaps the status text for a LiveMark whose label is the live string,
            // the separator and clockText(m).
            if (m.isLive()) {
                LiveMark(
                    label =
                        stringResource(R.string.player_live) +
                            stringResource(R.string.content_epg_bits_separator) +
                            clockText(m),
                    textSize = 17f,
                )
            } else {
                Text(
                    statusText,
                    color = StageColors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = stageText(size = 17, weight = 800),
                )
            }
        }
        val spoilerFree = config.spoilerFree
        // For example, a featured tennis match still goes to Sides, while a featured match of any
        // sport outside LINE_SCORE_SPORTS gets FeaturedScore.
        if (featured && m.sport !in LINE_SCORE_SPORTS) {
            FeaturedScore(m, spoilerFree)
        } else {
            Sides(m, spoilerFree)
        }
        // The spacer takes up the leftover height, which keeps CardFooter at the bottom of the
        // card however tall the score area is.
        Spacer(Modifier.weight(1f))
        // A card counts as followed when any of its competitors is a followed team of the same sport.
        val followed = m.competitors.any { competitor ->
            config.teams.any { team -> team.sport == m.sport && team.id == competitor.team.id }
        }
        CardFooter(m.venue, reminded, followed)
    }
}
