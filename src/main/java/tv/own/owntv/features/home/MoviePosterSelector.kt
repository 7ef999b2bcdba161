/*
 * Singleton function that maps a movie to its poster URL, which may be null.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.database.entity.MovieEntity

internal object MoviePosterSelector : (MovieEntity) -> String? {
    override fun invoke(movie: MovieEntity): String? = movie.posterUrl
}
