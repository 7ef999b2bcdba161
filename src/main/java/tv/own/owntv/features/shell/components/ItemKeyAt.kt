/*
 * Adapts a per-item key function to index lookup; an index outside items throws.
 */
package tv.own.owntv.features.shell.components

/** Maps an index to the key of the item at that position. */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
