/*
 * Holds the worker rows of one construction diary report activity and persists them as a group.
 * save keeps only rows with a positive worker count: those get the owning activity's refID and are
 * saved, while rows with zero or fewer workers are deleted from the database. The list overrides
 * only forward to ArrayList.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context

class ConstructionDiaryReportWorkersCollection(private var constructionDiaryReportActivity: ConstructionDiaryReportActivity) :
    ArrayList<ConstructionDiaryReportWorkers>() {
    override val size: Int
        get() = super.size

    /**
     * Returns true as soon as one row has more than zero workers; an empty collection gives false.
     */
    fun hasCheckedWorkers(): Boolean {
        for (workers in this) {
            if (workers.numberOfWorkers > 0)
                return true;
        }
        return false;
    }

    override operator fun contains(`object`: ConstructionDiaryReportWorkers): Boolean {
        return super.contains(`object`)
    }

    override fun indexOf(instance: ConstructionDiaryReportWorkers): Int {
        return super.indexOf(instance)
    }

    override fun lastIndexOf(instance: ConstructionDiaryReportWorkers): Int {
        return super.lastIndexOf(instance)
    }

    override fun remove(element: ConstructionDiaryReportWorkers): Boolean {
        return super.remove(element)
    }

    fun removeAtIndex(index: Int): ConstructionDiaryReportWorkers {
        return this.removeAt(index)
    }

    fun save(ctx: Context) {
        for (workers in this) {
            if (workers.numberOfWorkers > 0) {
                workers.ConstructionDiaryReportActivityRefID = constructionDiaryReportActivity.refID
                workers.save(ctx)
            } else {
                workers.delete(ctx)
            }
        }
    }

    fun delete(ctx: Context) {
        for (workers in this) {
            workers.delete(ctx)
        }
    }

}
