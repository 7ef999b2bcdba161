package tv.own.owntv.ui.components

/**
 * One entry of an options menu. [id] names the entry for enabling and disabling it; entries with
 * the same [group] are listed together.
 */
class MenuAction(
    val id: String,
    val label: String,
    val icon: OwnTVIcon,
    val group: Int,
    val onSelect: () -> Unit,
)
