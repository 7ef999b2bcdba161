/*
 * Resolves the database through the activity's Koin scope and holds its writer connection only
 * while the empty block runs.
 */
package tv.own.owntv

import androidx.room.RoomDatabase
import androidx.room.useWriterConnection
import org.koin.android.ext.android.getKoinScope
import tv.own.owntv.core.database.OwnTVDatabase

/**
 * Diagnostic probe: just acquires the Room writer connection, confirming that
 * the database resolved from Koin can hand out its writer connection.
 */
internal suspend fun probeWriterConnection(activity: MainActivity) {
    val scope = activity.getKoinScope()
    // Resolve by the concrete database class it is bound under.
    val db: RoomDatabase = scope.get(OwnTVDatabase::class)
    // The block does no work; getting the connection at all is the check.
    db.useWriterConnection { _ -> }
}
