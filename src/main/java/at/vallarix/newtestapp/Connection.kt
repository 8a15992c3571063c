/*
 * Stores a directed link between two objects, named by their source and target RefIDs, in a
 * Connection row keyed by the link's own refID. Writes run the BaseObject step before the
 * Connection row, and exists lets a caller check for a link before creating one.
 */
package at.vallarix.newtestapp

import android.content.ContentValues
import android.content.Context
import at.vallarix.newtestapp.Classes.BaseObject
import at.vallarix.newtestapp.Classes.database

class Connection : BaseObject {
    val SourceRefID: Long
    val TargetRefID: Long

    /**
     * Delegates to the two-argument constructor for the endpoints, then sets the BaseObject fields
     * from the values passed in.
     */
    constructor(id: Long, uid: String, label: String, sourceRefID: Long, targetRefID: Long) : this(sourceRefID, targetRefID) {
        ID = id
        UID = uid
        this.label = label
    }

    constructor(sourceRefID: Long, targetRefID: Long) {
        SourceRefID = sourceRefID
        TargetRefID = targetRefID
    }

    override fun insert(ctx : Context)
    {
        super.insert(ctx)
        ctx.database.use {
            insert("Connection", null, this@Connection.getValues())
        }
    }

    override fun update(ctx: Context)
    {
        super.update(ctx)
        ctx.database.use {
            update("Connection", this@Connection.getValues(), "RefID = " + this@Connection.refID, null)
        }
    }

    fun getValues(): ContentValues
    {
        var values = ContentValues()
        values.put("RefID", refID)
        values.put("SourceRefID", SourceRefID)
        values.put("TargetRefID", TargetRefID)
        return values
    }

    companion object {

        fun exists(ctx: Context, sourceRefID: Long, targetRefID: Long): Boolean {
            var result: Boolean = false
            ctx.database.use {
                val cursor = rawQuery("Select * from Connection where SourceRefID=" + sourceRefID + " and TargetRefID=" + targetRefID , null)
                // One or more matching rows gives true, so duplicate links still count as
                // existing. Direction matters: swapping source and target makes a different query.
                result = cursor!!.count > 0
                cursor.close()
            }
            return result
        }
    }
}
