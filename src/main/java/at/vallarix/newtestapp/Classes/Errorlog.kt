/*
 * Holds one error-log entry (timestamp, type, context, text) and reads and writes it in the
 * ERRORLOG table through Anko helpers on `ctx.database`. The companion object inserts entries,
 * checks whether an identical row already exists, loads all rows, and deletes all rows.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.ClassParserConstructor

class Errorlog {
    var TS = ""
    var TYPE = ""
    var CONTEXT = ""
    var TEXT = ""

    /**
     * Anko's classParser builds each object with this constructor, mapping columns by position in
     * the order selected in getAll.
     */
    @ClassParserConstructor
    constructor(ts: String, type: String, context: String, text: String) {
        this.TS = ts
        this.TYPE = type
        this.CONTEXT = context
        this.TEXT = text
    }
    constructor() {}

    companion object {
        /**
         * Returns the new row id, or -1 if the SQLite insert fails.
         */
        fun insert(ctx: Context, e: Errorlog): Long = ctx.database.use { insert("ERRORLOG", "ts" to e.TS, "type" to e.TYPE, "context" to e.CONTEXT, "text" to e.TEXT) }
        /**
         * Exact match on all four columns; true when at least one such row exists.
         */
        fun exists(ctx: Context, e: Errorlog): Boolean = ctx.database.use { select("ERRORLOG").whereArgs("ts = {ts} and type = {type} and context = {context} and text = {text}", "ts" to e.TS, "type" to e.TYPE, "context" to e.CONTEXT, "text" to e.TEXT).exec { count } } > 0

        fun getAll(ctx: Context): List<Errorlog> = ctx.database.use { select("ERRORLOG", "ts", "type", "context", "text").exec { parseList(classParser<Errorlog>()) } }

        /**
         * Removes every row and returns the number deleted.
         */
        fun deleteAll(ctx: Context): Int = ctx.database.use { delete("ERRORLOG") }
    }

}
