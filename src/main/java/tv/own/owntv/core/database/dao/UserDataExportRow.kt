package tv.own.owntv.core.database.dao

import tv.own.owntv.core.model.MediaType

/** One history entry of a source's items, as written to a user-data export. */
data class UserDataExportRow(
    val profileId: Long,
    val type: MediaType,
    val itemId: Long,
    val watchedAt: Long,
)
