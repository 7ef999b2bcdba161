package tv.own.owntv.core.settings

/**
 * Relative widths of a catalog screen's three panes: the category rail, the title list and the
 * preview card. A zero [preview] share hides the card.
 */
data class PanelShares(
    val category: Int,
    val list: Int,
    val preview: Int,
)
