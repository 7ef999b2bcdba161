/*
 * Shows a channel logo in a coloured tile, or the caller's placeholder content when the address is
 * null or blank or the image loader reports an error. The failure flag is composition state keyed
 * on the address, so after an error the tile keeps the placeholder, and a new address gives the
 * image another try.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import tv.own.owntv.ui.theme.mpx

/**
 * A channel logo fitted inside a tile of [frameColor]. While there is no logo, or it fails to
 * load, the tile shows [placeholder] instead.
 */
@Composable
fun ChannelLogoTile(
    imageUrl: String?,
    modifier: Modifier = Modifier,
    frameColor: Color,
    placeholder: @Composable BoxScope.() -> Unit,
) {
    var failed by remember(imageUrl) { mutableStateOf(false) }
    Box(modifier.background(frameColor), contentAlignment = Alignment.Center) {
        // Blank or null addresses never reach the loader; once onError sets failed, recomposition
        // takes this branch too.
        if (imageUrl.isNullOrBlank() || failed) {
            placeholder()
        } else {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                onError = { failed = true },
                modifier = Modifier.fillMaxSize().padding(6.mpx),
            )
        }
    }
}
