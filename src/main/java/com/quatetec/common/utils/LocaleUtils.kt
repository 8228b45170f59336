/*
 * Reads the app language, preferring the value saved in MmkvManager under language over the system
 * configuration, and switches the resource locale. setLocale skips the work when either part is
 * missing or already current, and otherwise updates the Resources configuration in place.
 */
package com.quatetec.common.utils

import android.content.Context
import android.os.LocaleList
import com.quatetec.common.storage.MmkvManager
import java.util.Locale

object LocaleUtils {

    /**
     * Takes the first locale in the configuration's list, and the !! throws if that entry is null.
     */
    private fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]!!

    private fun isLocale(context: Context, targetLanguage: String?, targetCountry: String?): Boolean {
        val locale = getLocale(context)
        // Both parts must match, e.g. zh with CN is not current while the locale is zh with TW.
        return locale.language == targetLanguage && locale.country == targetCountry
    }

    /**
     * 获取app当前语言
     */
    fun getLanguage(context: Context): String {
        var locale = MmkvManager.getString("language")
        if (locale.isEmpty()) {
            locale = context.resources.configuration.locale.language
        }
        return locale
    }

    fun setLocale(context: Context, language: String?, country: String?) {
        if (language.isNullOrEmpty() || country.isNullOrEmpty() || isLocale(context, language, country)) {
            return
        }

        val locale = Locale(language, country)

        val displayMetrics = context.resources.displayMetrics
        val config = context.resources.configuration

        config.setLocale(locale)
        config.setLocales(LocaleList(locale))

        context.createConfigurationContext(config)

        context.resources.updateConfiguration(config, displayMetrics)
    }
}
