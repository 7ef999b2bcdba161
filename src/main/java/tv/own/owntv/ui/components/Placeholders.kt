/*
 * Placeholder art: the avatars and the app logo are plain solid shapes until real artwork exists.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

// One colour per built-in avatar id 0..9; any other id (-1 is "no avatar") is grey.
private val avatarColors = listOf(
    Color(0xFFE5484D), Color(0xFFF76B15), Color(0xFFFFC53D), Color(0xFF46A758), Color(0xFF12A594),
    Color(0xFF0090FF), Color(0xFF3E63DD), Color(0xFF8E4EC6), Color(0xFFD6409F), Color(0xFFA18072),
)
private val noAvatarColor = Color(0xFF6F6E77)

/**
 * A profile picture: the built-in avatar [id] as a coloured disc, or the user's own picture at
 * [pictureUrl] (a path or URL) cropped into the same circle.
 */
@Composable
fun OwnTVAvatar(id: Int, modifier: Modifier = Modifier, pictureUrl: String? = null) {
    Box(
        modifier
            .clip(CircleShape)
            .background(avatarColors.getOrElse(id) { noAvatarColor }),
    ) {
        if (pictureUrl != null) {
            AsyncImage(
                model = pictureUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** The app logo, as large as the height it is given allows. */
@Composable
fun AppLogo(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxHeight()
                .aspectRatio(1f)
                .background(Color(0xFFFF7A1A), RoundedCornerShape(22)),
        )
    }
}
