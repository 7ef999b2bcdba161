package tv.own.owntv

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric empties the main looper between tests. A dispatch that Compose's shared
 * AndroidUiDispatcher.Main had posted just before (an earlier test's typing leaves one) then never
 * runs, and the dispatcher, believing it pending, posts no other: Paging's LazyPagingItems, which
 * presents its pages on that dispatcher, would stay empty. This re-arms it.
 */
fun rearmUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("lock").get(dispatcher)!!) {
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    }
}
