/*
 * Builds Live category entries with resolved labels, parsed provider names, icons and counts.
 * Label resolution, parsing and country grouping are cached and redone only when items or labels
 * differ structurally from the last call. Counts are applied fresh on every call, and all cached
 * state is replaced together under the instance lock.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.ProviderName
import tv.own.owntv.core.live.ProviderTags
import tv.own.owntv.ui.components.OwnTVIcon

/** Caches category metadata per items/labels pair and attaches the current counts on each call. */
class LiveCategoryPresenter(
    private val parse: (String) -> ProviderName? = ProviderTags::parse,
) {
    private var previousItems: List<LiveRailItem>? = null
    private var previousLabels: Map<LiveKey, String>? = null
    private var country: String? = null
    private var metadata: List<LiveCategoryEntry> = emptyList()

    @Synchronized fun present(
        items: List<LiveRailItem>,
        counts: Map<LiveKey, Int>,
        labels: Map<LiveKey, String>,
    ): LiveCategoryPresentation {
        if (
            items != previousItems || labels != previousLabels
        ) {
            val rawMetadata = items.map { item ->
                val raw = if (item.key == LiveKey.History) {
                    labels[item.key] ?: ""
                } else {
                    item.title ?: labels[item.key] ?: labels[LiveKey.All] ?: ""
                }
                // Only folder and custom categories carry provider-tagged names, so pseudo-entries
                // keep their raw label unparsed.
                val parsed = if (item.key is LiveKey.Folder || item.key is LiveKey.Custom) {
                    parse(raw)
                } else {
                    null
                }
                LiveCategoryEntry(
                    item = item,
                    label = parsed?.name ?: raw,
                    name = parsed,
                    icon = when (item.key) {
                        LiveKey.Favorites -> OwnTVIcon.FAVORITE
                        LiveKey.History -> OwnTVIcon.HISTORY
                        LiveKey.Catchup -> OwnTVIcon.REWIND
                        LiveKey.All -> OwnTVIcon.LIVE_TV
                        else -> null
                    },
                )
            }
            // The shared country is taken across every parsed name, so adding or removing one
            // folder can change the group label of every other folder.
            country = ProviderTags.sharedCountry(rawMetadata.mapNotNull { it.name })
            metadata = rawMetadata.map { entry ->
                entry.name?.let { entry.copy(label = ProviderTags.groupLabel(it, country)) }
                    ?: entry
            }
            previousItems = items
            previousLabels = labels
        }
        // A key missing from counts leaves that entry's count null.
        return LiveCategoryPresentation(
            railItems = items,
            entries = metadata.map { entry -> entry.copy(count = counts[entry.item.key]) },
            country = country,
        )
    }
}
