package tv.own.owntv.features.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R

/** "45 min left": the time left of a programme on air. */
@Composable
fun timeLeftText(minutes: Long): String =
    stringResource(R.string.home_time_left, stringResource(R.string.player_duration_minutes, minutes.toInt()))
