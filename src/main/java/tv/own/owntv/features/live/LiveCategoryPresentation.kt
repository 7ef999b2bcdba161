package tv.own.owntv.features.live

/** The category pane's presentation: the rail items, the pane's entries and
 *  the optional country.
 */
data class LiveCategoryPresentation(
    val railItems: List<LiveRailItem>,
    val entries: List<LiveCategoryEntry>,
    val country: String?,
)
