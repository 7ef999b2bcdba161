/*
 * A single shared instance, since the callback holds no state.
 */
package tv.own.owntv.features.shell.components

/** Item callback that yields null for every item. */
private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
