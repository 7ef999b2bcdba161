/*
 * Singleton function that maps a series to its poster URL, which may be null.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.SeriesEntity

internal object SeriesPosterSelector : (SeriesEntity) -> String? {
    override fun invoke(series: SeriesEntity): String? = series.posterUrl
}
