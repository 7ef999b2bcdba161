package tv.own.owntv.core.settings

/** A short tap, or a hold of 600 ms or more. */
enum class RemoteShortcutPress {
    SHORT,
    LONG,
}
