package tv.own.owntv.player

/** What playback shares across screens: the live screen's "previous channel" action, while it offers one. */
class PlaybackSession {
    // The property's setter takes another JVM name, so that setLivePrevious below does not clash with it.
    @set:JvmName("assignLivePrevious")
    var livePrevious: (() -> Unit)? = null

    fun setLivePrevious(action: (() -> Unit)?) {
        livePrevious = action
    }

    /** Goes back to the previous channel; false when no live screen offers one. */
    fun previousChannel(): Boolean = livePrevious?.let { it(); true } ?: false
}
