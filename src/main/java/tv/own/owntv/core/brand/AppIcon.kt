package tv.own.owntv.core.brand

/** The launcher icons the user can choose from. */
enum class AppIcon(val displayName: String) {
    CLASSIC("Classic"),
    DARK("Dark"),
    LIGHT("Light"),
    NEON("Neon"),
}
