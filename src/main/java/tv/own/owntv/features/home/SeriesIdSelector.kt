/*
 * Singleton, stateless function that maps a series to its id.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.SeriesEntity

internal object SeriesIdSelector : (SeriesEntity) -> Long {
    override fun invoke(series: SeriesEntity): Long = series.id
}
