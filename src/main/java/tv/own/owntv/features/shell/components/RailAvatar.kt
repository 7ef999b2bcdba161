package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * A profile's avatar of [size] mpx: the user's picture at [avatarPath] when there is one, otherwise
 * the built-in avatar [avatarId] with the name's [initial] over it.
 */
@Composable
fun RailAvatar(initial: String, size: Int, textSize: Int, avatarId: Int, avatarPath: String) {
    Box(Modifier.size(size.mpx), contentAlignment = Alignment.Center) {
        OwnTVAvatar(avatarId, Modifier.fillMaxSize(), avatarPath.ifBlank { null })
        if (avatarPath.isBlank()) Text(initial, color = StageColors.text, style = stageText(textSize, 800))
    }
}
