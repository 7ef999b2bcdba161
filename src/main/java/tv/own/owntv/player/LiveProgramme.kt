package tv.own.owntv.player

/** A guide programme on the playing channel's timeline; [inArchive] when it can be played from catch-up. */
data class LiveProgramme(
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val inArchive: Boolean,
)
