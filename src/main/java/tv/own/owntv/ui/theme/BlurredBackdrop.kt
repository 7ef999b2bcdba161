/*
 * The app background behind frosted panels: the chosen background image, blurred.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A blurred background [image] at the root's size. [frost] holds further, stronger blurs of it
 * (a pyramid of smaller copies) on devices that can afford them; it is empty otherwise.
 */
class BlurredBackdrop(
    val image: ImageBitmap,
    val frost: List<ImageBitmap> = emptyList(),
)
