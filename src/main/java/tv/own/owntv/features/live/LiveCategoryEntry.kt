package tv.own.owntv.features.live

import tv.own.owntv.core.live.ProviderName
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.components.OwnTVIcon

/** One row of the category pane, bound to a [LiveRailItem]. */
data class LiveCategoryEntry(
    val item: LiveRailItem,
    val label: String,
    val name: ProviderName?,
    val icon: OwnTVIcon?,
    val count: Int? = null,
    val mark: PlaylistMark? = null,
)
