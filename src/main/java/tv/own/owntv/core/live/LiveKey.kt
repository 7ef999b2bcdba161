package tv.own.owntv.core.live

/** A Live rail entry: one of the fixed lists, a provider category ([Folder]) or a user's own list ([Custom]). */
sealed class LiveKey {
    object Favorites : LiveKey() {
        override fun toString() = "favorites"
    }

    object History : LiveKey() {
        override fun toString() = "history"
    }

    object Catchup : LiveKey() {
        override fun toString() = "catchup"
    }

    object All : LiveKey() {
        override fun toString() = "all"
    }

    data class Folder(val id: Long) : LiveKey() {
        override fun toString() = "folder:$id"
    }

    data class Custom(val id: String) : LiveKey() {
        override fun toString() = "custom:$id"
    }
}
