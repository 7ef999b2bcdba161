/*
 * Marks which playlist an item comes from when several playlists are merged: a short label, the
 * playlist's language and an optional colour chosen for it.
 */
package tv.own.owntv.core.ui.stage

/**
 * [colorValue] is an ARGB colour as a Long, or null when the playlist has none and the UI picks
 * one from the label.
 */
data class PlaylistMark(
    val label: String,
    val lang: String?,
    val colorValue: Long?,
)
