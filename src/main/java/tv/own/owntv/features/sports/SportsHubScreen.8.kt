/*
 * Renders one sports match as a focusable TV card, wide when featured and compact otherwise. The
 * card sits inside StageSurface, which gets the click callback, the long-press callback and a key
 * handler, so select, hold and media play keys each reach their own callback. Inside, a column
 * shows the league name with the match status, the two teams with their scores split by a divider,
 * and the kickoff time formatted for the device locale.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import java.text.DateFormat
import java.util.Date
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.tpx

@Composable
fun MatchCard(
    m: Match,
    featured: Boolean,
    config: SportsConfig,
    now: Long,
    reminded: Boolean,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    onHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same radius goes to StageSurface, the background shape and the inner ring, so all three
    // corners line up.
    val r = 20.mpx
    // Takes the first locale in the configuration's list, which is used only by the kickoff time
    // formatter below.
    val locale = LocalConfiguration.current.locales[0]
    StageSurface(
        onClick,
        r,
        modifier
            .width(if (featured) 648.mpx else 324.mpx)
            .height(if (featured) 216.mpx else 204.mpx)
            // media play keys start playback straight from the card
            .onPreviewKeyEvent { e ->
                val isPlay = e.key == Key.MediaPlay || e.key == Key.MediaPlayPause || e.key == Key.MediaFastForward
                // Both key-down and key-up of a play key are consumed, but only key-up calls
                // onPlay, so one press starts playback once. Any other key returns false and falls
                // through to normal focus and click handling.
                if (isPlay && e.type == KeyEventType.KeyUp) {
                    onPlay()
                    true
                } else isPlay
            },
        StageFocus.FX,
        // translucent ink and a hairline inner ring, painted under the surface
        Modifier
            .background(StageColors.ink.copy(alpha = 0.045f), RoundedCornerShape(r))
            .drawBehind { drawInnerRing(this, Color.White.copy(alpha = 0.05f), 1.mpx.toPx(), r.toPx()) },
        onLongPress = onHold,
        contentAlignment = Alignment.TopStart,
    ) { focused ->
        Column(Modifier.fillMaxSize().padding(if (featured) 24.mpx else 20.mpx)) {
            // top row : league + status
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the league name all the width left after the status, so the
                // status keeps its natural size and a long league name is cut with an ellipsis.
                Text(
                    m.leagueName.uppercase(),
                    color = StageColors.accentSoft, fontSize = if (featured) 14.tpx else 12.tpx,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.tpx, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.mpx))
                // Non-featured cards ask for the compact status form, and the reminder flag is
                // passed through unchanged.
                SportsStatusText(m, reminded, compact = !featured)
            }
            Spacer(Modifier.height(14.mpx))
            // teams stacked ; score anchored right ; hairline divider between
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    TeamRow(m.homeTeam, m.homeScore, featured)
                    // The divider stops 22 short of the column's right edge, with a little more
                    // vertical gap on featured cards (9 against 7).
                    Box(
                        Modifier
                            .padding(vertical = if (featured) 9.mpx else 7.mpx)
                            .padding(end = 22.mpx)
                            .fillMaxWidth()
                            .height(1.mpx)
                            .background(StageColors.hairline),
                    )
                    TeamRow(m.awayTeam, m.awayScore, featured)
                }
            }
            // startUnixSeconds is multiplied by 1000L in Long arithmetic to get the milliseconds
            // Date expects, so 90 becomes 90000. SHORT style shows only the time of day, with no
            // date.
            Spacer(Modifier.height(10.mpx))
            // locale-formatted kickoff time
            Text(
                DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(Date(m.startUnixSeconds * 1000L)),
                color = StageColors.textMuted, fontSize = 12.tpx, maxLines = 1,
            )
        }
    }
}
