/*
 * Enumerates the four ways the player surface can be presented, with NONE as one of them.
 */
package tv.own.owntv.features.shell

/**
 * How the player surface is presented.
 */
enum class PlayerMode {
    NONE,
    FULLSCREEN,
    MINI,
    AUDIO,
}
