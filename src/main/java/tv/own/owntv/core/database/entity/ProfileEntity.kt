package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user profile; history, progress and downloads belong to one. */
@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val isKid: Boolean = false,
    /** Built-in avatar, -1 for none. */
    val avatarId: Int = -1,
    /** Lock PIN, null when the profile is open. */
    val pin: String? = null,
    /** Path of the profile's own picture, if one was chosen. */
    val picturePath: String? = null,
)
