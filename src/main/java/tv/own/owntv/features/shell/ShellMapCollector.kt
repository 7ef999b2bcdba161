/*
 * Forwards each nullable value downstream as a Boolean, sending true when a value is present and
 * false when it is null.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector

private class ShellMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        collector.emit(value != null)
    }
}
