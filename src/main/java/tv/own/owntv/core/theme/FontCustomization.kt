package tv.own.owntv.core.theme

/**
 * The user's font choice: [family] names a bundled family (null keeps the app's default) and
 * [sizePercent] scales all text.
 */
data class FontCustomization(
    val family: String? = null,
    val sizePercent: Int = 100,
)
