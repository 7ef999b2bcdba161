/*
 * Binds an OwnTVPlayer, not a LiveViewModel, into a () -> Unit callable that calls
 * toggleVodEngine.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.player.OwnTVPlayer

private class ToggleVodEngineFunction(
    player: OwnTVPlayer,
) : FunctionReferenceImpl(0, player, OwnTVPlayer::class.java, "toggleVodEngine", "toggleVodEngine()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as OwnTVPlayer).toggleVodEngine()
    }
}
