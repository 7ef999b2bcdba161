package tv.own.owntv.features.multiview

import androidx.compose.runtime.mutableStateListOf
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LivePreviewEngine

/**
 * Several channels at once, one per tile, each on an engine of the pool. A tile whose source had
 * no connection left keeps its channel without an engine, stamped with the registry's refusal.
 */
class MultiviewState(
    private val pool: LiveEnginePool,
    private val registry: OpenStreamRegistry,
    private val liveVm: LiveViewModel,
    tileCount: Int,
) {
    /** One tile: its channel, the engine playing it, and when the source refused it (0 = not). */
    data class Tile(val channel: ChannelEntity? = null, val engine: LivePreviewEngine? = null, val refusedAt: Long = 0L)

    private val _tiles = mutableStateListOf<Tile>().apply { repeat(tileCount.coerceIn(1, MAX_TILES)) { add(Tile()) } }
    val tiles: List<Tile> get() = _tiles

    /** Plays [channel] in tile [index], releasing what the tile played before. */
    fun fill(index: Int, channel: ChannelEntity) {
        if (index !in _tiles.indices) return
        release(index)
        val engine = liveVm.playItem(channel)?.let { pool.acquire(it) }
        _tiles[index] = Tile(channel, engine, if (engine == null) registry.budgetRefusedAt.value.coerceAtLeast(1L) else 0L)
    }

    /** One more empty tile, up to [MAX_TILES]. */
    fun addTile() {
        if (_tiles.size < MAX_TILES) _tiles.add(Tile())
    }

    private fun release(index: Int) {
        _tiles[index].engine?.let { pool.release(it) }
        _tiles[index] = Tile()
    }

    /** Gives every tile's engine back to the pool and empties the tiles. */
    fun releaseAll() {
        _tiles.indices.forEach(::release)
    }

    companion object {
        const val MAX_TILES = 9
    }
}
