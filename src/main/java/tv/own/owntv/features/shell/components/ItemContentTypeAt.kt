/*
 * Adapts a per-item content-type function to index lookup by reading items at that index;
 * out-of-range indices throw.
 */
package tv.own.owntv.features.shell.components

/** Maps an index to the content type of the item at that position. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
