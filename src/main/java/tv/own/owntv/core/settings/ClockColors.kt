package tv.own.owntv.core.settings

/** Colours of the shell's clock, as ARGB: the time and the date line under it. */
data class ClockColors(
    val time: Int = 0xFFFFFFFF.toInt(),
    val date: Int = 0xB3FFFFFF.toInt(),
)
