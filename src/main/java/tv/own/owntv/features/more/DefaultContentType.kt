/*
 * Lets every item share one null content type, whatever it is.
 */
package tv.own.owntv.features.more

/** Content type used when none is given: always null. */
internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
