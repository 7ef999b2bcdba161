/*
 * Lets the view model's search setter be passed wherever a String-consuming callback is expected,
 * without a lambda.
 */
package tv.own.owntv.features.live

/**
 * Binds [LiveViewModel.setSearchQuery] as a `(query: String) -> Unit` callback.
 */
internal class SearchQueryCallback(private val receiver: LiveViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.setSearchQuery(query)
    }
}
