package tv.own.owntv.features.customize

/** A category an item can be moved to: its key text ([id], e.g. "folder:12") and its name. */
data class MoveTarget(val id: String, val name: String)
