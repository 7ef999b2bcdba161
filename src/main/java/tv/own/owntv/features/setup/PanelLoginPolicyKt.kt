@file:JvmName("PanelLoginPolicyKt")

package tv.own.owntv.features.setup

import org.json.JSONObject

/** Accepts a login only when `user_info` reports authentication, an active or missing status
 * and an expiry that has not passed. */
internal fun panelLoginAccepted(payload: JSONObject, nowMs: Long): Boolean {
    val userInfo = payload.optJSONObject("user_info") ?: return false
    val auth = userInfo.opt("auth")
    val authenticated = auth == 1 || auth == "1" || auth == true
    val rawExpiry = userInfo.optString("exp_date").takeUnless { it.isBlank() || it == "null" }
    val expirySeconds = rawExpiry?.toLongOrNull()
    if (rawExpiry != null && (expirySeconds == null || expirySeconds < 0L || expirySeconds > Long.MAX_VALUE / 1000L)) return false
    return panelLoginAccepted(
        authenticated = authenticated,
        status = userInfo.optString("status"),
        expiryMs = expirySeconds?.let { it * 1000L },
        nowMs = nowMs,
    )
}

internal fun panelLoginAccepted(
    authenticated: Boolean,
    status: String?,
    expiryMs: Long?,
    nowMs: Long,
): Boolean {
    if (!authenticated) return false
    val statusAccepted = status.isNullOrBlank() || status.equals("Active", ignoreCase = true)
    // An expiry of zero or less counts as no expiry.
    val expiryAccepted = expiryMs == null || expiryMs <= 0L || expiryMs > nowMs
    return statusAccepted && expiryAccepted
}
