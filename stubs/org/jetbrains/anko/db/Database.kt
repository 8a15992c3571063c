// Stand-in for Anko SQLite (org.jetbrains.anko.db), which no registry here serves: the managed
// open helper, column types, createTable and the insert/update/select/delete helpers the app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram

/**
 * Opens the writable database for each [use] block and closes it when the last running block
 * (on any thread) has finished.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var db: SQLiteDatabase? = null

    @Synchronized
    private fun acquire(): SQLiteDatabase {
        openCount++
        return db ?: writableDatabase.also { db = it }
    }

    @Synchronized
    private fun release() {
        if (--openCount == 0) {
            db = null
            close()
        }
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return acquire().f()
        } finally {
            release()
        }
    }
}

class SqlType(private val definition: String) {
    operator fun plus(other: SqlType) = SqlType("$definition ${other.definition}")
    override fun toString() = definition
}

/**
 * Only these three; Anko also defines REAL, BLOB and modifiers such as NOT_NULL, AUTOINCREMENT and
 * UNIQUE.
 */
val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")

enum class SqlOrderDirection { ASC, DESC }

private fun quote(identifier: String) = "`" + identifier.replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    val cols = columns.joinToString(", ") { (name, type) -> "${quote(name)} $type" }
    execSQL("CREATE TABLE $ifNot${quote(tableName)} ($cols)")
}

/** Returns the new row id, or -1 when SQLite rejects the row. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val cv = ContentValues()
    for ((column, value) in values) {
        // A value of any other type is stored as its toString() here, where Anko's insert throws
        // IllegalArgumentException for an unsupported type.
        when (value) {
            null -> cv.putNull(column)
            is String -> cv.put(column, value)
            is Int -> cv.put(column, value)
            is Long -> cv.put(column, value)
            is Short -> cv.put(column, value)
            is Byte -> cv.put(column, value)
            is Double -> cv.put(column, value)
            is Float -> cv.put(column, value)
            is Boolean -> cv.put(column, value)
            is ByteArray -> cv.put(column, value)
            else -> cv.put(column, value.toString())
        }
    }
    return insert(tableName, null, cv)
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

/** Deletes the rows matching [whereClause] ({name} placeholders, bound from [args]); an empty clause deletes all rows. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val where = NamedWhere(whereClause, args)
    return compileStatement("DELETE FROM ${quote(tableName)}${where.sql}").use { statement ->
        where.values.forEachIndexed { i, value -> statement.bindValue(i + 1, value) }
        statement.executeUpdateDelete()
    }
}

class UpdateQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var where = NamedWhere("", emptyArray())

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = NamedWhere(select, args)
        return this
    }

    /** Returns the number of rows changed. */
    fun exec(): Int {
        val set = values.joinToString(", ") { "${quote(it.first)} = ?" }
        return db.compileStatement("UPDATE ${quote(tableName)} SET $set${where.sql}").use { statement ->
            val bound = values.map { it.second } + where.values
            bound.forEachIndexed { i, value -> statement.bindValue(i + 1, value) }
            statement.executeUpdateDelete()
        }
    }
}

/**
 * Lacks Anko's distinct, groupBy, having and offset form of limit, so only where, orderBy and
 * limit reach the SQL.
 */
class SelectQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var whereSql = ""
    private var whereValues: List<Any?> = emptyList()
    private val orderBy = mutableListOf<String>()
    private var limit: Int? = null

    /** [select] names its values in braces, e.g. "user = {user}" with "user" to name. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val where = NamedWhere(select, args)
        whereSql = where.sql
        whereValues = where.values
        return this
    }

    /** [select] uses ? placeholders, bound in order from [args]. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        whereSql = " WHERE ($select)"
        whereValues = args.toList()
        return this
    }

    /** ASC is SQL's default order, so only DESC is written out. */
    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy += if (direction == SqlOrderDirection.DESC) "$value DESC" else value
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count
        return this
    }

    /** Runs the query, applies [f] to the cursor, closes the cursor and returns [f]'s value. */
    fun <T> exec(f: Cursor.() -> T): T {
        val sql = buildString {
            append("SELECT ")
            append(if (columns.isEmpty()) "*" else columns.joinToString(", ") { quote(it) })
            append(" FROM ").append(quote(tableName))
            append(whereSql)
            if (orderBy.isNotEmpty()) append(" ORDER BY ").append(orderBy.joinToString(", "))
            limit?.let { append(" LIMIT ").append(it) }
        }
        val values = whereValues
        val cursor = db.rawQueryWithFactory({ _, driver, editTable, query ->
            values.forEachIndexed { i, value -> query.bindValue(i + 1, value) }
            SQLiteCursor(driver, editTable, query)
        }, sql, null, tableName)
        return cursor.use { it.f() }
    }
}

/** A where clause with {name} placeholders turned into ? and the named values in placeholder order. */
private class NamedWhere(clause: String, args: Array<out Pair<String, Any?>>) {
    val sql: String
    val values: List<Any?>

    init {
        val named = args.toMap()
        val found = mutableListOf<Any?>()
        val converted = PLACEHOLDER.replace(clause) { match ->
            val name = match.groupValues[1]
            require(named.containsKey(name)) { "No value given for {$name} in \"$clause\"" }
            found += named[name]
            "?"
        }
        sql = if (converted.isBlank()) "" else " WHERE ($converted)"
        values = found
    }

    companion object {
        private val PLACEHOLDER = Regex("\\{([^{}]+)\\}")
    }
}

private fun SQLiteProgram.bindValue(index: Int, value: Any?) {
    when (value) {
        null -> bindNull(index)
        is ByteArray -> bindBlob(index, value)
        is Boolean -> bindLong(index, if (value) 1 else 0)
        is Float, is Double -> bindDouble(index, (value as Number).toDouble())
        is Number -> bindLong(index, value.toLong())
        else -> bindString(index, value.toString())
    }
}
