package tv.own.owntv.core.sports

import android.content.Context
import tv.own.owntv.R
import tv.own.owntv.core.sports.model.Match

/** The texts that name a match in menus, reminders and goal alerts. */
object MatchNotifications {
    /** "Home v Away", or the match's title when it has no two sides. */
    fun pair(context: Context, match: Match): String {
        val home = match.home ?: return match.title
        val away = match.away ?: return match.title
        return context.getString(R.string.sports_pair, home.team.name, away.team.name)
    }

    /** The goal alert: who scored and the score now. */
    fun goal(context: Context, alert: MatchAlert): String {
        val m = alert.match
        val score = listOfNotNull(m.home, m.away).joinToString(" – ") { it.score ?: "0" }
        return context.getString(R.string.sports_goal_alert, alert.scorer, pair(context, m), score)
    }
}
