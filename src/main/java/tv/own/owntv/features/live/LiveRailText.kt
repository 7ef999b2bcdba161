/*
 * Resolves the visible rail label inside composition: a non-null title wins, otherwise each key
 * maps to a string resource.
 */
package tv.own.owntv.features.live

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.live.LiveKey

/**
 * The rail item's label: the category title when present, otherwise the localized
 * pseudo-entry name.
 */
@Composable
fun LiveRailItem.displayLabel(
    @StringRes allLabelRes: Int = R.string.content_category_all_channels,
): String =
    title ?: when (key) {
        LiveKey.Favorites -> stringResource(R.string.content_category_favorites)
        LiveKey.History -> stringResource(R.string.content_category_history)
        LiveKey.Catchup -> stringResource(R.string.content_catchup)
        // All, Folder and Custom share allLabelRes, so an untitled folder or custom item reads
        // like the all-channels entry unless the caller passes another resource.
        LiveKey.All -> stringResource(allLabelRes)
        is LiveKey.Folder -> stringResource(allLabelRes)
        is LiveKey.Custom -> stringResource(allLabelRes)
    }
