/*
 * Persists one activity of a diary report: an address, a description, equipment and the workers
 * assigned to it. Each of insert, update and delete runs the BaseObject step, then changes its own
 * row, then passes the same ctx on to Workers. The workers are therefore handled after the
 * activity row. Workers is created with this activity as its owner.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context
import org.jetbrains.anko.db.delete

open class ConstructionDiaryReportActivity : BaseObject() {
    var ConstructionDiaryReportRefID = 0L
    var AddressID = 0L
    var description = ""
    var equipment = ""
    var Workers : ConstructionDiaryReportWorkersCollection = ConstructionDiaryReportWorkersCollection(this)

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("ConstructionDiaryReportActivity", null, getValues())
        }
        Workers.save(ctx)
    }
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("ConstructionDiaryReportActivity", getValues() , "RefID =$refID", null)
        }
        Workers.save(ctx)
    }
    /**
     * The activity row is removed before its workers, using the same RefID filter as update.
     */
    override fun delete(ctx: Context) {
        super.delete(ctx)
        ctx.database.use {
            delete("ConstructionDiaryReportActivity", "RefID = $refID")
        }
        Workers.delete(ctx)
    }
    fun getValues() : ContentValues{
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("ConstructionDiaryReportRefID", ConstructionDiaryReportRefID)
        values.put("AddressID", AddressID)
        values.put("Description", description)
        values.put("Equipment", equipment)
        return values
    }
}
