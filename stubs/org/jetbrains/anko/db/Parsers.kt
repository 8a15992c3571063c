// Stand-in for Anko SQLite's row parsers (org.jetbrains.anko.db), which no registry here serves:
// RowParser, MapRowParser, classParser, rowParser and Cursor.parseList / parseSingle as the app calls them.
package org.jetbrains.anko.db

import android.database.Cursor
import java.lang.reflect.Constructor

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/** Marks the constructor classParser builds its objects with. */
@Target(AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.RUNTIME)
annotation class ClassParserConstructor

/**
 * Builds T from each row through its @ClassParserConstructor constructor, or else through its only
 * public constructor taking as many parameters as the row has columns. Columns go to parameters by
 * position; SQLite's Long and Double are narrowed to the parameter's type.
 */
inline fun <reified T : Any> classParser(): RowParser<T> = classParserOf(T::class.java)

@PublishedApi
internal fun <T : Any> classParserOf(clazz: Class<T>): RowParser<T> {
    val constructors = clazz.constructors.filter { !it.isSynthetic }
    val marked = constructors.filter { it.isAnnotationPresent(ClassParserConstructor::class.java) }
    require(marked.size <= 1) { "${clazz.name} has more than one @ClassParserConstructor constructor" }

    return object : RowParser<T> {
        override fun parseRow(columns: Array<Any?>): T {
            val constructor = marked.firstOrNull() ?: constructors.singleOrNull { it.parameterCount == columns.size }
                ?: throw IllegalArgumentException("${clazz.name} has no single constructor with ${columns.size} parameters")
            require(constructor.parameterCount == columns.size) {
                "${clazz.name}'s @ClassParserConstructor takes ${constructor.parameterCount} parameters, the row has ${columns.size} columns"
            }
            val types = constructor.parameterTypes
            val args = Array(columns.size) { i -> convert(columns[i], types[i]) }
            @Suppress("UNCHECKED_CAST")
            return (constructor as Constructor<T>).newInstance(*args)
        }
    }
}

private fun convert(value: Any?, type: Class<*>): Any? = when (value) {
    is Long -> when (type.kotlin.javaObjectType) {
        Int::class.javaObjectType -> value.toInt()
        Short::class.javaObjectType -> value.toShort()
        Byte::class.javaObjectType -> value.toByte()
        Double::class.javaObjectType -> value.toDouble()
        Float::class.javaObjectType -> value.toFloat()
        Boolean::class.javaObjectType -> value != 0L
        else -> value
    }
    is Double -> if (type.kotlin.javaObjectType == Float::class.javaObjectType) value.toFloat() else value
    else -> value
}

/** A parser for six-column rows, handing the columns in order to [parser]. */
fun <T1, T2, T3, T4, T5, T6, R> rowParser(parser: (T1, T2, T3, T4, T5, T6) -> R): RowParser<R> = object : RowParser<R> {
    @Suppress("UNCHECKED_CAST")
    override fun parseRow(columns: Array<Any?>): R {
        // Only this six-column form exists here; Anko overloads rowParser for one to twenty-two
        // columns.
        require(columns.size == 6) { "rowParser expects 6 columns, the row has ${columns.size}" }
        return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5, columns[5] as T6)
    }
}

private fun Cursor.readColumn(index: Int): Any? = when (getType(index)) {
    Cursor.FIELD_TYPE_NULL -> null
    Cursor.FIELD_TYPE_INTEGER -> getLong(index)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
    Cursor.FIELD_TYPE_BLOB -> getBlob(index)
    else -> getString(index)
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { readColumn(it) }

private fun Cursor.readRowMap(): Map<String, Any?> = (0 until columnCount).associate { getColumnName(it) to readColumn(it) }

/** Reads every row from the first one on, then closes the cursor. */
private fun <T> Cursor.readAll(read: Cursor.() -> T): List<T> = use {
    val rows = ArrayList<T>(count)
    if (moveToFirst()) {
        do rows += read() while (moveToNext())
    }
    rows
}

/** Reads the only row, failing unless there is exactly one, then closes the cursor. */
private fun <T> Cursor.readSingle(read: Cursor.() -> T): T = use {
    require(count == 1) { "parseSingle expects exactly one row, the cursor has $count" }
    moveToFirst()
    read()
}

fun <T> Cursor.parseList(parser: RowParser<T>): List<T> = readAll { parser.parseRow(readRow()) }

fun <T> Cursor.parseList(parser: MapRowParser<T>): List<T> = readAll { parser.parseRow(readRowMap()) }

/**
 * parseSingle has no MapRowParser form here and there is no parseOpt; Anko offers both.
 */
fun <T> Cursor.parseSingle(parser: RowParser<T>): T = readSingle { parser.parseRow(readRow()) }
