/*
 * Pairs a setting key with its string value and reaches the shared settings repository through the
 * application context.
 */
package at.vallarix.newtestapp

import android.content.Context

class Settings(val Key: String, val Value: String) {

}

///
/// <summary>Returns the settings repository and gives Access to every single setting</summary>
///
fun getSettingsRepository(ctx: Context): SettingsRepository =
    SettingsRepository.getInstance(ctx.applicationContext)
