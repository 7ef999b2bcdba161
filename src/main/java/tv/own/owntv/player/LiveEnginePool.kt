package tv.own.owntv.player

import android.content.Context
import tv.own.owntv.core.live.OpenStreamRegistry

/** The preview engines that multiview's tiles play on; each open stream counts against its source's connections. */
class LiveEnginePool(private val context: Context, private val registry: OpenStreamRegistry) {
    private val idle = ArrayDeque<LivePreviewEngine>()
    private val busy = mutableSetOf<LivePreviewEngine>()

    /** An engine playing [item], or null when the source has no connection left (the registry notes the refusal). */
    fun acquire(item: PlayItem): LivePreviewEngine? {
        val engine = idle.removeFirstOrNull() ?: LivePreviewEngine(context)
        if (!registry.tryOpen(item.sourceId, engine)) {
            idle.addFirst(engine)
            return null
        }
        busy += engine
        engine.play(item)
        return engine
    }

    fun release(engine: LivePreviewEngine) {
        if (!busy.remove(engine)) return
        engine.stop()
        registry.close(engine)
        idle.addLast(engine)
    }
}
