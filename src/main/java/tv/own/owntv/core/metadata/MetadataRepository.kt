package tv.own.owntv.core.metadata

/** The metadata lookups behind search and the detail screens; search holds one from the app's module. */
class MetadataRepository
