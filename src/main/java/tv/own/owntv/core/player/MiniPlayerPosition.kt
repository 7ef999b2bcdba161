package tv.own.owntv.core.player

/** Screen corner of the docked mini player; [next] walks the corners clockwise. */
enum class MiniPlayerPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT,
    ;

    fun next(): MiniPlayerPosition = entries[(ordinal + 1) % entries.size]

    companion object {
        val DEFAULT = BOTTOM_RIGHT

        /** The position saved under [name], or [DEFAULT] for an unknown or missing name. */
        fun fromName(name: String?): MiniPlayerPosition = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
