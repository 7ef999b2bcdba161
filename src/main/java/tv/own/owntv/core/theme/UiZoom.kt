package tv.own.owntv.core.theme

/** Range of the whole-UI zoom, in percent. */
object UiZoom {
    const val MIN = 70
    const val MAX = 130
    const val DEFAULT = 100

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)
}
