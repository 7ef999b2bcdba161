package tv.own.owntv.core.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app language chosen by the user, as a BCP 47 tag; an empty tag follows the system language.
 */
class LocaleStore(context: Context) {
    private val prefs = context.getSharedPreferences("locale", Context.MODE_PRIVATE)
    private val tag = MutableStateFlow(prefs.getString(KEY, "") ?: "")

    val languageTag: StateFlow<String> = tag.asStateFlow()

    fun setLanguageTag(languageTag: String) {
        prefs.edit().putString(KEY, languageTag).apply()
        tag.value = languageTag
    }

    /** [base] with its configuration set to the chosen language, or [base] itself when none is. */
    fun wrap(base: Context): Context {
        val chosen = tag.value.takeIf { it.isNotBlank() } ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(chosen))
        return base.createConfigurationContext(config)
    }

    private companion object {
        const val KEY = "language_tag"
    }
}
