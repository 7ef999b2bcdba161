/*
 * Singleton, stateless function that maps a movie to its id.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.MovieEntity

internal object MovieIdSelector : (MovieEntity) -> Long {
    override fun invoke(movie: MovieEntity): Long = movie.id
}
