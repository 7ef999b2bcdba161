package tv.own.owntv.core.model

/** Lifecycle of a download; QUEUED and RUNNING are the active ones. */
enum class DownloadStatus { QUEUED, RUNNING, PAUSED, COMPLETED, FAILED }
