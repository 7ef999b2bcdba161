package tv.own.owntv.core.database.dao

import androidx.room.Dao

/** Category reads; none are called yet. */
@Dao
interface CategoryDao
