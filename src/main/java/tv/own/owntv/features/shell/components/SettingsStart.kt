package tv.own.owntv.features.shell.components

/** Where the Settings screen opens: the group at [group] (null = the pinned rows), or its [search]. */
data class SettingsStart(val group: Int? = null, val search: Boolean = false)
