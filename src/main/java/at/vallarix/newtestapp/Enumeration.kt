/*
 * Keeps string values grouped by namespace, each in an Enumeration row tied by RefID to a
 * BaseObject row. insert and update follow the same BaseObject-then-table order as the other
 * records, with getValues supplying RefID, Namespace and Value. getAllEnumerations reads back
 * every entry of one namespace through a row parser, because Value is not a constructor argument
 * and has to be set after construction.
 */
package at.vallarix.newtestapp

import android.content.ContentValues
import android.content.Context
import at.vallarix.newtestapp.Classes.BaseObject
import at.vallarix.newtestapp.Classes.database
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser

open class Enumeration : BaseObject {
    var Namespace: String = ""
    var Value: String = ""

    /**
     * Value keeps its empty default here, so whoever reads a row must set it afterwards.
     */
    constructor(id: Long, refID: Long, uid: String, label: String, namespace: String): this ()
    {
        this.ID = id
        this.refID = refID
        this.UID = uid
        this.label = label
        this.Namespace = namespace
    }

    constructor() {
    }

    override fun insert(ctx : Context)
    {
        super.insert(ctx)
        ctx.database.use {
            insert("Enumeration", null, this@Enumeration.getValues())
        }
    }

    override fun update(ctx: Context)
    {
        super.update(ctx)
        ctx.database.use {
            update("Enumeration", this@Enumeration.getValues(), "RefID = " + this@Enumeration.refID, null)
        }
    }

    fun getValues(): ContentValues
    {
        var values = ContentValues()
        values.put("RefID", refID)
        values.put("Namespace", Namespace)
        values.put("Value", Value)
        return values
    }

    companion object {
        fun getAllEnumerations(ctx: Context, namespace: String): List<Enumeration> {
            // The parser's six parameters follow the SELECT column order. A NULL Value becomes an
            // empty string, so a row whose Value is NULL yields Value "".
            val parser = rowParser { id: Long, refID: Long, uid: String, label: String, ns: String, value: String? ->
                Enumeration(id, refID, uid, label, ns).apply { Value = value.orEmpty() }
            }
            var result: MutableList<Enumeration> = ArrayList<Enumeration>()
            ctx.database.use {
                // namespace is bound through the ? placeholder rather than joined into the SQL
                // text. A namespace with no rows gives an empty list.
                val cursor = rawQuery("Select BaseObject.ID, Enumeration.RefID, UID, Label, Namespace, Value from Enumeration JOIN BaseObject on BaseObject.RefID = Enumeration.RefID where Enumeration.Namespace = ?", arrayOf(namespace))
                result.addAll(cursor!!.parseList(parser))
                cursor.close()
            }
            return result
        }
    }
}
