package tv.own.owntv.features.more

/** The sections of the More screen's sheet; ABOUT has no page and falls back to Settings. */
enum class MoreItem { SETTINGS, FAVORITES, HISTORY, BACKUP, LOCAL_SYNC, ERROR_LOG, ABOUT, DEVELOPER }
