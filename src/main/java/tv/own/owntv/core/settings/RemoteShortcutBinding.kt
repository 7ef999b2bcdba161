package tv.own.owntv.core.settings

/** One remote key ([keyCode], an Android key code) and press kind mapped to an action. */
data class RemoteShortcutBinding(
    val keyCode: Int,
    val action: RemoteShortcutAction,
    val press: RemoteShortcutPress,
) {
    /** Saved form, `keyCode:ACTION:PRESS`, read back by [parse]. */
    fun encode(): String = "$keyCode:${action.name}:${press.name}"

    companion object {
        /** The binding saved as [text] by [encode], or null when it is malformed or names an unknown action. */
        fun parse(text: String): RemoteShortcutBinding? {
            val parts = text.split(':')
            if (parts.size != 3) return null
            return RemoteShortcutBinding(
                keyCode = parts[0].toIntOrNull() ?: return null,
                action = RemoteShortcutAction.entries.firstOrNull { it.name == parts[1] } ?: return null,
                press = RemoteShortcutPress.entries.firstOrNull { it.name == parts[2] } ?: return null,
            )
        }
    }
}
