package tv.own.owntv.core.live

/** The main player's stream of a source, counted in the registry while it is open. */
class WatchSession(private val registry: OpenStreamRegistry) {
    private data class Key(val sourceId: Long)

    fun open(sourceId: Long) = registry.hold(sourceId, Key(sourceId))

    fun close(sourceId: Long) = registry.close(Key(sourceId))
}
