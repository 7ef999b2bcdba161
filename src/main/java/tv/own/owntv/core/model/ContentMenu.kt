package tv.own.owntv.core.model

/** Which content an options menu is opened for. */
enum class ContentMenu { SERIES, EPISODE }
