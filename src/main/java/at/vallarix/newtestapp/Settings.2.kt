package at.vallarix.newtestapp

import android.content.Context

///
/// <summary>Returns the settings repository and gives Access to every single setting</summary>
///
val Context.settingsRepository: SettingsRepository
    get() = SettingsRepository.getInstance(applicationContext)
