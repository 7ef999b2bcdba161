/*
 * Records the "destination-ready" timing stamp once, on the first call where the destination
 * reports ready.
 */
package tv.own.owntv

import tv.own.owntv.core.util.Perf

internal fun MainActivity.stampDestinationReady(destinationReady: Boolean) {
    if (destinationReady && !contentReady) {
        contentReady = true
        Perf.stamp("destination-ready")
    }
}
