/*
 * Pure helpers that pick the current programme, the playing row and wrapped navigation indexes.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.parser.XtEpgEntry

/** Returns the programme only while wall-clock now is inside its window. */
internal fun currentLiveProgramme(programme: XtEpgEntry?, nowMs: Long): XtEpgEntry? =
    programme?.takeIf { nowMs in it.startMs until it.stopMs }

/**
 * A null playingId picks the first row; an id that is not in the list gives null.
 */
internal fun playingRowIndex(ids: List<Long>, playingId: Long?): Int? =
    if (playingId == null) ids.indices.firstOrNull() else ids.indexOf(playingId).takeIf { it >= 0 }

internal fun roundRobinIndex(current: Int, delta: Int, size: Int): Int? =
    if (size <= 0) null else Math.floorMod(current.toLong() + delta, size.toLong()).toInt()

/**
 * Adds a slot -1 before row 0: current 2, delta 1, size 3 gives floorMod(4, 4) - 1 = -1.
 */
internal fun searchableRoundRobinIndex(current: Int, delta: Int, size: Int): Int? =
    if (size < 0) null
    else roundRobinIndex(current + 1, delta, size + 1)?.let { it - 1 }
