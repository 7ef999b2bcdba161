package tv.own.owntv.core.player

/** Mini-player widths, as a percentage of the screen width. */
object MiniPlayerSize {
    val STEPS = listOf(25, 30, 35, 40)
    const val DEFAULT = 30

    /** The next larger step after [pct], wrapping from the largest back to the smallest. */
    fun next(pct: Int): Int = STEPS.firstOrNull { it > pct } ?: STEPS.first()
}
