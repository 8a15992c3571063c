/*
 * Builds and persists the list of activities that belongs to one diary report. initialize creates
 * one activity per address connected to the report's project and gives each one a worker entry for
 * every qualification enumeration. save then deletes or stores each activity. The overridden list
 * methods only forward to ArrayList.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import at.vallarix.newtestapp.Enumeration
import at.vallarix.newtestapp.Project

class ConstructionDiaryReportActivityCollection(val constructionDiaryReport: ConstructionDiaryReport) :
    ArrayList<ConstructionDiaryReportActivity>() {
    override fun contains(element: ConstructionDiaryReportActivity): Boolean { return super.contains(element) }
    override fun indexOf(element: ConstructionDiaryReportActivity): Int { return super.indexOf(element) }
    override fun lastIndexOf(element: ConstructionDiaryReportActivity): Int { return super.lastIndexOf(element) }
    override fun remove(element: ConstructionDiaryReportActivity): Boolean { return super.remove(element) }
    override fun removeAt(index: Int): ConstructionDiaryReportActivity { return super.removeAt(index) }

    /**
     * Qualifications are loaded once and reused for every address. For example, 3 addresses and 4
     * qualifications give 3 activities with 4 workers each. Existing items are not cleared, so a
     * second call appends another full set.
     */
    fun initialize(ctx: Context){
        val qualifications = Enumeration.getAllEnumerations(ctx, "SolIT.Data.Construction.ConstructionDiaryReportWorkers.Qualification")
        for(Address in Project.getConntectedAddresses(ctx, constructionDiaryReport.ProjectRefID)) {
            val obj = ConstructionDiaryReportActivity()
            obj.AddressID = Address.ID
            obj.label = Address.label
            for(qualification in qualifications ){
                val worker = ConstructionDiaryReportWorkers(qualification.label, qualification.refID)
                obj.Workers.add(worker)
            }
            this.add(obj)
        }
    }

    /**
     * An activity is deleted only when no worker is checked and both description and equipment are
     * empty. Any one of these keeps it. The continue skips linking and saving for deleted items.
     */
    fun save(ctx: Context){
        for(a in this){
            if(!a.Workers.hasCheckedWorkers()){
                if (a.description == null || a.description.length == 0){
                    if(a.equipment == null || a.equipment.length == 0){
                        //delete the object if there are no workers listed, no description and no equipment
                        a.delete(ctx)
                        continue
                    }
                }
            }
            // The report's current refID is copied just before each save, so every kept row points
            // at this report.
            a.ConstructionDiaryReportRefID = constructionDiaryReport.refID
            a.save(ctx)
        }
    }
}
