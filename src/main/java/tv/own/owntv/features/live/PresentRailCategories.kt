package tv.own.owntv.features.live

import tv.own.owntv.core.live.LiveKey

/** Builds the category presentation for the given rail items, counts and labels. */
fun presentRailCategories(
    presenter: LiveCategoryPresenter,
    railItems: List<LiveRailItem>,
    railCounts: Map<LiveKey, Int>,
    labels: Map<LiveKey, String>,
): LiveCategoryPresentation = presenter.present(railItems, railCounts, labels)
