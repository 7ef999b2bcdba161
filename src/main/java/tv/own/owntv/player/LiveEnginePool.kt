package tv.own.owntv.player

/** The preview engines that multiview's tiles play on; each open stream counts against its source's connections. */
class LiveEnginePool {
    /** An engine playing [item], or null when the source has no connection left (the registry notes the refusal). */
    fun acquire(item: PlayItem): LivePreviewEngine? = null

    fun release(engine: LivePreviewEngine) {}
}
