/*
 * Maps a worker count for one qualification within a construction diary report activity onto a row
 * of the ConstructionDiaryReportWorkers table. Each write first calls the BaseObject counterpart,
 * then applies the same change to the table through ctx.database, building the row with getValues
 * and matching rows by RefID.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context
import org.jetbrains.anko.db.delete

open class ConstructionDiaryReportWorkers : BaseObject {

    constructor() {}
    /**
     * Leaves ConstructionDiaryReportActivityRefID and numberOfWorkers at 0; the collection's save
     * sets the activity reference before saving.
     */
    constructor(label: String, qualificationRefID: Long) : this() {
        this.label = label
        QualificationRefID = qualificationRefID
    }

    var ConstructionDiaryReportActivityRefID: Long = 0
    var QualificationRefID: Long = 0
    var numberOfWorkers: Int = 0

    override fun insert(ctx: Context) {
        super.insert(ctx)

        ctx.database.use {
            @Suppress("DEPRECATION")
            insert("ConstructionDiaryReportWorkers", null, getValues())
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)

        ctx.database.use {
            // The where clause is built by concatenating refID, so only the row whose RefID equals
            // this object's refID changes; no selection arguments are passed.
            @Suppress("DEPRECATION")
            update(
                "ConstructionDiaryReportWorkers",
                getValues(),
                "RefID = " + refID,
                null
            )
        }
    }

    override fun delete(ctx: Context) {
        super.delete(ctx)

        ctx.database.use {
            @Suppress("DEPRECATION")
            delete("ConstructionDiaryReportWorkers", "RefID = " + refID)
        }
    }

    fun getValues(): ContentValues {
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("ConstructionDiaryReportActivityRefID", ConstructionDiaryReportActivityRefID)
        values.put("QualificationRefID", QualificationRefID)
        values.put("NumberOfWorkers", numberOfWorkers)
        return values
    }

}
