/*
 * Exposes SqlHelper.getInstance for the application context as a database property on any Context.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context

val Context.database: SqlHelper
    get() = SqlHelper.getInstance(applicationContext)
