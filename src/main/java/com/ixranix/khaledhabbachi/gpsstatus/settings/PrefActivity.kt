/*
 * Shows the settings screen by putting a SettingsFragment in place of the activity's whole content
 * area.
 */
package com.ixranix.khaledhabbachi.gpsstatus.settings

import android.app.Activity
import android.os.Bundle

/**
 * The settings screen: shows SettingsFragment.
 */
class PrefActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }
}
