package tv.own.owntv.core.parser

/** One guide programme of a channel, its window in epoch milliseconds. */
data class XtEpgEntry(
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val description: String? = null,
)
