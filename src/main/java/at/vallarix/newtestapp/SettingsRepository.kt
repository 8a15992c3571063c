/*
 * Stores key/value settings in a SETTINGS table through the context's database helper and reads
 * them back. One shared instance is built from the application context. save checks for an
 * existing row by key, then inserts or updates, and both write paths build their column values
 * through getValues. getValue parses the matching rows into Settings and falls back to the given
 * default when none match.
 */
package at.vallarix.newtestapp

import android.content.ContentValues
import android.content.Context

import at.vallarix.newtestapp.Classes.database

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class SettingsRepository(val ctx: Context){

    val rowParser = classParser<Settings>()

    ///
    /// <summary>Singleton Instance</summary>
    ///
    companion object {

        private var instance: SettingsRepository? = null

        // Synchronized so that concurrent first calls create just one instance.
        @Synchronized
        fun getInstance(ctx: Context): SettingsRepository {
            if (instance == null) {
                // Keeping the application context avoids holding on to whichever activity asked
                // first.
                instance = SettingsRepository(ctx.applicationContext)
            }
            return instance!!
        }
    }

    ///
    /// <summary>Inserts a new Setting into the Database</summary>
    ///
    fun insert(settings : Settings)
    {
        ctx.database.use {
            insert("SETTINGS", null, getValues(settings));
        }
    }

    ///
    /// <summary>Updates a Setting in the DB</summary>
    ///
    fun update(settings: Settings)
    {
        ctx.database.use {
            update("SETTINGS", getValues(settings), "KEY = ?", arrayOf(settings.Key));
        }
    }

    fun exists(key : String) : Boolean {
        return ctx.database.use {
            select("SETTINGS")
                    .whereSimple("Key = ?", key)
                    .exec {
                        // Any number of matching rows above zero counts as existing.
                        getCount() > 0
                    }
        }
    }

    ///
    /// <summary>Returns a Value, or the default when the key is not stored</summary>
    ///
    fun getValue(key : String, default : String): String {
        val setting = ctx.database.use {
            select("SETTINGS")
                    .whereSimple("Key = ?", key)
                    .exec {
                        parseList(rowParser)
                    }
        }
        if (setting.isNotEmpty()) {
            // When several rows share the key, only the first parsed one is returned.
            return setting[0].Value
        }
        return default
    }

    ///
    /// <summary>Saves a Value</summary>
    ///
    fun save(settings : Settings)
    {
        // A stored key is updated instead of being inserted a second time.
        if (!exists(settings.Key)) {
            insert(settings)
        }
        else
        {
            update(settings)
        }
    }

    ///
    /// <summary>Returns a ContentValue from an Settings objects</summary>
    ///
    fun getValues(settings : Settings): ContentValues
    {
        var vals = ContentValues();
        vals.put("Key", settings.Key)
        vals.put("Value", settings.Value)
        return vals
    }
}
