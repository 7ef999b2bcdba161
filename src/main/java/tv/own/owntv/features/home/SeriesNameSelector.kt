/*
 * Singleton, stateless function that maps a series to its name.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.SeriesEntity

internal object SeriesNameSelector : (SeriesEntity) -> String {
    override fun invoke(series: SeriesEntity): String = series.name
}
