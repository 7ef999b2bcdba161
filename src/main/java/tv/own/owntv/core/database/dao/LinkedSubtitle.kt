package tv.own.owntv.core.database.dao

/** A downloaded subtitle file linked to an item, removed by its [cacheId]. */
data class LinkedSubtitle(
    val cacheId: Long,
    val label: String,
)
