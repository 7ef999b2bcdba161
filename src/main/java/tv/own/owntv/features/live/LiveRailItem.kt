package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * One entry in the Live rail, identified by its [LiveKey]. [title] is the category
 * name; when it is null the label is a localized resource resolved in the composition.
 */
data class LiveRailItem(
    val key: LiveKey,
    val title: String? = null,
    val icon: OwnTVIcon? = null,
    val providerName: String? = null,
    val sourceId: Long? = null,
)
