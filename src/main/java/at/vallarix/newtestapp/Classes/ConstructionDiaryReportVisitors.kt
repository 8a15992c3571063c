/*
 * Holds the visitor choices for one diary report. initialize copies ID, refID and label from each
 * visitor enumeration and then appends one "Sonstige..." entry as the last item. getCheckedIDs
 * collects the IDs of the checked entries. getAdditionalVisitors reads the last item's label, so
 * it relies on initialize having put that free-text entry at the end.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import at.vallarix.newtestapp.Enumeration

class ConstructionDiaryReportVisitors(val ConstructionDiaryReport : ConstructionDiaryReport) :
    ArrayList<ConstructionDiaryReportVisitor>() {
    override fun contains(element: ConstructionDiaryReportVisitor): Boolean { return super.contains(element) }
    override fun indexOf(element: ConstructionDiaryReportVisitor): Int { return super.indexOf(element) }
    override fun lastIndexOf(element: ConstructionDiaryReportVisitor): Int { return super.lastIndexOf(element) }
    override fun remove(element: ConstructionDiaryReportVisitor): Boolean { return super.remove(element) }
    override fun removeAt(index: Int): ConstructionDiaryReportVisitor { return super.removeAt(index) }

    fun initialize(ctx : Context){
        for(visitor in Enumeration.getAllEnumerations(ctx, "SolIT.Data.Construction.ConstructionDiaryReport.Visitor")){
            val obj = ConstructionDiaryReportVisitor()
            obj.ID = visitor.ID
            obj.refID = visitor.refID
            obj.label = visitor.label
            this.add(obj)
        }
        // trailing free-text entry for visitors not in the list
        val obj = ConstructionDiaryReportVisitor()
        obj.label = "Sonstige..."
        this.add(obj)
    }
    /**
     * IDs come back in list order, and the result is an empty list when nothing is checked.
     */
    fun getCheckedIDs() : List<Long>
    {
        val list = emptyList<Long>().toMutableList()
        for(visitor in this){
            if(visitor.checked){
                list.add(visitor.ID)
            }
        }
        return list
    }
    /**
     * Returns "" for an empty list. After initialize with two enumerations, size is 3 and index 2
     * is the appended entry.
     */
    fun getAdditionalVisitors() : String {
        if (size > 0) {
            return get(size - 1).label
        }
        return ""
    }
}
