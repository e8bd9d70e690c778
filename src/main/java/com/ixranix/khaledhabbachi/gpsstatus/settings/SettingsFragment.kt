/*
 * Shows the preference screen from XML, enables the number-locale checkbox only when the app state
 * is right-to-left, and keeps the app_language summary in step with its chosen entry. The checkbox
 * and a created flag sit in the companion object so other code can reach them after onCreate has
 * run.
 */
package com.ixranix.khaledhabbachi.gpsstatus.settings

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import com.ixranix.khaledhabbachi.gpsstatus.MainActivity
import com.ixranix.khaledhabbachi.gpsstatus.R

class SettingsFragment : PreferenceFragment() {

    companion object {

        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var checkBoxPreference: CheckBoxPreference
        var isCreated = false
            private set

        private val summaryListener = SummaryListener

        /**
         * The manual call with the stored value fills the summary at once; an unset key passes an
         * empty string.
         */
        private fun bindSummaryListener(preference: Preference) {
            preference.onPreferenceChangeListener = summaryListener
            summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.preference)

        // The cast throws if the key is missing or is not a checkbox.
        checkBoxPreference = findPreference("Numbers_locale") as CheckBoxPreference
        // Enabled only while the layout is right-to-left (Arabic and Persian).
        checkBoxPreference.isEnabled = MainActivity.state.rightToLeft

        val listPreference = findPreference("app_language")
        bindSummaryListener(listPreference)
        isCreated = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Always returns true, so every change is accepted. A ListPreference shows the entry label for
     * the value, or no summary if the value is not found; other preferences show the raw string.
     */
    private object SummaryListener : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
            val stringValue = value.toString()
            var summary: CharSequence? = stringValue
            if (preference is ListPreference) {
                val index = preference.findIndexOfValue(stringValue)
                summary = if (index >= 0) preference.entries[index] else null
            }
            preference.summary = summary
            return true
        }
    }
}
