/*
 * Singleton, stateless function that maps a movie to its name.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.MovieEntity

internal object MovieNameSelector : (MovieEntity) -> String {
    override fun invoke(movie: MovieEntity): String = movie.name
}
