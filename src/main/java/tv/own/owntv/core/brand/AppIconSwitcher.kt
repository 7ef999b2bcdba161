package tv.own.owntv.core.brand

import android.content.Context

/** Remembers which [AppIcon] is applied, so the splash and launch themes can match it. */
object AppIconSwitcher {
    private const val PREFS = "app_icon"
    private const val KEY = "applied"

    /** The icon last applied, or the first one when none was chosen. */
    fun applied(context: Context): AppIcon {
        val name = prefs(context).getString(KEY, null)
        return AppIcon.entries.firstOrNull { it.name == name } ?: AppIcon.entries.first()
    }

    fun apply(context: Context, icon: AppIcon) {
        prefs(context).edit().putString(KEY, icon.name).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
