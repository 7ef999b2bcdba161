package tv.own.owntv.core.repository

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity

/** The playlist sources of the profiles. */
class SourceRepository(private val sources: SourceDao) {
    /** The profile's sources, in the order they were added, following every change. */
    fun observeSources(profileId: Long): Flow<List<SourceEntity>> = sources.observeForProfile(profileId)
}
