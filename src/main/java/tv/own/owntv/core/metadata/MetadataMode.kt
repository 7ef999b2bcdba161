package tv.own.owntv.core.metadata

/**
 * How the metadata service's data is used: not at all, to fill in what the provider leaves out
 * ([enrich]), or ahead of the provider's own data ([tmdbWins]).
 */
enum class MetadataMode(val enrich: Boolean, val tmdbWins: Boolean) {
    OFF(false, false),
    ENRICH(true, false),
    OVERRIDE(true, true),
}
