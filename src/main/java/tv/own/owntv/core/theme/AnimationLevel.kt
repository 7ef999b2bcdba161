package tv.own.owntv.core.theme

/** How much motion the UI plays: none, short fades only, or every transition. */
enum class AnimationLevel {
    OFF,
    REDUCED,
    FULL,
}
