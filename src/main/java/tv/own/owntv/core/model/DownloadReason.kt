package tv.own.owntv.core.model

/** Why a download is in its current status; NONE while nothing went wrong. */
enum class DownloadReason { NONE, USER_PAUSED, NETWORK, HTTP_ERROR }
