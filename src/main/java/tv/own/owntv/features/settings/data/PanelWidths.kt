package tv.own.owntv.features.settings.data

import androidx.compose.ui.unit.Dp
import tv.own.owntv.core.settings.PanelShares

/** Widths of a catalog screen's panes. */
data class PanelWidths(val category: Dp, val list: Dp, val preview: Dp)

/**
 * Splits [available] width, less the [gaps] between the panes, in proportion to the shares; a
 * zero share gets no width.
 */
fun computePanelWidths(panel: PanelShares, available: Dp, gaps: Dp): PanelWidths {
    val total = (panel.category + panel.list + panel.preview).coerceAtLeast(1)
    val room = (available - gaps).coerceAtLeast(Dp(0f))
    fun share(part: Int) = room * (part.coerceAtLeast(0) / total.toFloat())
    return PanelWidths(share(panel.category), share(panel.list), share(panel.preview))
}
