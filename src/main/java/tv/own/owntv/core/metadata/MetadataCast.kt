package tv.own.owntv.core.metadata

import org.json.JSONArray
import org.json.JSONObject

/** One member of a title's cast, as cached in a metadata row's castJson. */
data class CastMember(val name: String, val character: String?, val photoUrl: String?)

object MetadataCast {
    /** The cast stored as a JSON array of {name, character, profile_path}; empty when absent or unreadable. */
    fun parse(json: String?): List<CastMember> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { o ->
                o.optString("name").takeIf { it.isNotBlank() }?.let { name ->
                    CastMember(name, o.optString("character").takeIf { it.isNotBlank() }, MetadataImages.profile(o.optString("profile_path")))
                }
            }
        }.getOrDefault(emptyList())
    }

    /** The service's cast objects as the JSON cached in a row. */
    fun encode(cast: List<JSONObject>): String = JSONArray().apply {
        cast.forEach { put(JSONObject().put("name", it.optString("name")).put("character", it.optString("character")).put("profile_path", it.optString("profile_path"))) }
    }.toString()
}
