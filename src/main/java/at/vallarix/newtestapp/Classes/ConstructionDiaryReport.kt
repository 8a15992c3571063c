/*
 * Holds one construction diary report with its activities, workers, visitors and media packages,
 * and moves them between the app's SQLite database and memory through Anko's database helpers.
 * load reads the report row by RefID and builds a fresh report for the stored project, so the
 * activity and visitor lists are filled by their initialize calls. It then lays the stored values
 * over the matching entries and attaches stored media packages with their items. insert and update
 * first run the base object's write, then write the report row from values, then save activities
 * and media packages. getDataForSync lists report RefIDs whose base object row has Sync = 1.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context
import at.vallarix.newtestapp.Classes.Utils.getStringDateFromUnix
import at.vallarix.newtestapp.Classes.Utils.unixHour
import at.vallarix.newtestapp.project_overview
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import java.io.File

class ConstructionDiaryReport() : BaseObject() {
    var type: String = "SolIT.Data.Construction.ConstructionDiaryReport"
    var ReportDate: String = ""
    var AdditionalVisitors: String = ""
    var specialIncidents: String = ""
    /**
     * Activities, visitors and media packages are created with this report as their parent.
     * Activities and visitors stay unfilled until initialize runs in the secondary constructor.
     */
    var activities = ConstructionDiaryReportActivityCollection(this)
    var visitors = ConstructionDiaryReportVisitors(this)
    var ConstructionDiaryRefID: Long = 0
    var Receivers: List<Long> = emptyList()
    var mediaPackages = MediaPackageCollection(this)

    var ProjectRefID: Long = 0
    var ProjectID: Long = 0
    var startTime: Long = 0
    var endTime: Long = 0
    var temperature: Int = 0
    var weather: Int = 0

    /**
     * load builds every report through this constructor, because its stored-row matching needs the
     * activity and visitor entries that initialize creates. The time range starts at
     * project_overview.date and ends unixHour later. Weather starts at -1 and temperature at 0
     * until stored values replace them.
     */
    constructor(context: Context, projectRefID: Long) : this() {
        ProjectRefID = projectRefID
        ProjectID = getID(context, ProjectRefID)
        ReportDate = getStringDateFromUnix(project_overview.date)
        startTime = project_overview.date
        endTime = project_overview.date + unixHour
        temperature = 0
        weather = -1
        activities.initialize(context)
        visitors.initialize(context)

    }



    companion object {
        fun load(ctx: Context, refID: Long): ConstructionDiaryReport {
            var rp: ConstructionDiaryReport
            var r = ctx.database.use {
                select(
                    "ConstructionDiaryReport", "RefID", "ProjectRefID", "ConstructionDiaryRefID",
                    "ReportDate", "Temperature", "Weather", "StartTime", "EndTime", "Visitors",
                    "AdditionalVisitors", "SpecialIncidents"
                )
                    .whereArgs("RefID=$refID")
                    .exec {
                        // Each row comes back as a raw column map. Every later read goes through
                        // toString(), so a NULL column becomes the text "null", and toLong() or
                        // toInt() on it throws NumberFormatException.
                        parseList<Map<String, Any?>>(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        }
                        )
                    }
            }

            // If the query does not return exactly one row, the project RefID is 0, none of the
            // stored report fields below are applied, and the report keeps its constructor
            // defaults. Child rows are still looked up by the requested refID.
            rp = ConstructionDiaryReport(ctx, if (r.size == 1) r[0]["ProjectRefID"].toString().toLong() else 0)
            if (r.size == 1) {
                rp.refID = r[0]["RefID"].toString().toLong()
                rp.ID = BaseObject.getID(ctx, rp.refID)
                rp.ReportDate = r[0]["ReportDate"].toString()
                rp.temperature = r[0]["Temperature"].toString().toInt()
                rp.weather = r[0]["Weather"].toString().toInt()
                rp.startTime = r[0]["StartTime"].toString().toLong()
                rp.endTime = r[0]["EndTime"].toString().toLong()
                rp.ConstructionDiaryRefID = r[0]["ConstructionDiaryRefID"].toString().toLong()
                // The split uses both comma and space, so "12,15" and "12, 15" both give entries
                // "12" and "15". Any extra empty entries never match a visitor ID.
                val tmpRefIDs = r[0]["Visitors"].toString().split(",", " ")
                rp.visitors.forEach {
                    it.checked = tmpRefIDs.contains(it.ID.toString())
                }
                // The free-text extra visitors are kept as the label of the last visitor entry.
                // The values getter reads them back from there through getAdditionalVisitors().
                if(rp.visitors.isNotEmpty())  rp.visitors[rp.visitors.size - 1].label = r[0]["AdditionalVisitors"].toString()
                rp.specialIncidents = r[0]["SpecialIncidents"].toString()
            }

            r = ctx.database.use {
                select(
                    "ConstructionDiaryReportActivity", "RefID", "AddressID", "Description",
                    "Equipment"
                )
                    .whereArgs("ConstructionDiaryReportRefID=$refID")
                    .exec {
                        parseList<Map<String, Any?>>(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        }
                        )
                    }
            }
            // Stored activity rows are matched by AddressID to the activities that initialize
            // created. A row with no matching activity is dropped, and an activity with no row
            // keeps its initial values.
            for (storedActivity: Map<String, Any?> in r.filter { it.containsKey("AddressID") }) {

                var item =
                    rp.activities.firstOrNull {
                        it.AddressID == storedActivity["AddressID"].toString().toLong()
                    };
                item?.apply {
                    this.description = storedActivity["Description"].toString()
                    this.equipment = storedActivity["Equipment"].toString()
                    this.refID = storedActivity["RefID"].toString().toLong()
                    this.ID = BaseObject.getID(ctx, this.refID)
                    // This is the loaded report's refID, which is still the default when no report
                    // row was found.
                    this.ConstructionDiaryReportRefID = rp.refID;
                    // Worker rows are fetched once for each matched activity, keyed by that
                    // activity's RefID.
                    var storedWorkers = ctx.database.use {
                        select(
                            "ConstructionDiaryReportWorkers", "RefID", "QualificationRefID",
                            "NumberOfWorkers"
                        )
                            .whereArgs("ConstructionDiaryReportActivityRefID='${item.refID}'")
                            .exec {
                                parseList<Map<String, Any?>>(object :
                                    MapRowParser<Map<String, Any?>> {
                                    override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                        return columns
                                    }
                                }
                                )
                            }
                    }
                    for (storedWorker: Map<String, Any?> in storedWorkers.filter { it.containsKey("QualificationRefID") }) {
                        // Stored worker rows are matched to the activity's workers by
                        // QualificationRefID. Rows with no match are skipped.
                        var worker = item?.Workers?.firstOrNull {
                            it.QualificationRefID == storedWorker["QualificationRefID"].toString().toLong()
                        };
                        worker?.apply {
                            this.refID = storedWorker["RefID"].toString().toLong()
                            this.ID = BaseObject.getID(ctx, this.refID)
                            this.numberOfWorkers = storedWorker["NumberOfWorkers"].toString().toInt()
                            this.ConstructionDiaryReportActivityRefID = item.refID
                        }
                    }
                }
            }
            // Media packages belong to the report when their ParentRefID equals the requested
            // report RefID. Each package is added before its items are queried, so the package
            // list keeps database order.
            val storedPackages = ctx.database.use {
                select("MediaPackage", "RefID", "ParentRefID", "Description")
                    .whereArgs("ParentRefID=$refID")
                    .exec {
                        parseList<Map<String, Any?>>(object : MapRowParser<Map<String, Any?>> {
                            override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                return columns
                            }
                        }
                        )
                    }
            }
            for (m in storedPackages) {
                var mp = MediaPackage(rp);
                mp.refID = m["RefID"].toString().toLong()
                mp.ID = BaseObject.getID(ctx, mp.refID)
                mp.parentRefID = m["ParentRefID"].toString().toLong()
                mp.description = m["Description"].toString()
                rp.mediaPackages.add(mp);

                val storedItems = ctx.database.use {
                    select(
                        "MediaItem", "RefID", "MediaPackageID", "MediaPackageRefID", "File",
                        "Thumb", "MimeType"
                    )
                        .whereArgs("MediaPackageRefID='${mp.refID}'")
                        .exec {
                            parseList<Map<String, Any?>>(object :
                                MapRowParser<Map<String, Any?>> {
                                override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> {
                                    return columns
                                }
                            }
                            )
                        }
                }
                for (item in storedItems) {
                    var mitem = MediaItem(mp);
                    mitem.refID = item["RefID"].toString().toLong()
                    mitem.ID = BaseObject.getID(ctx, mitem.refID)
                    mitem.file = item["File"].toString()
                    // MimeType holds the name of a MediaItem.Type constant. valueOf throws
                    // IllegalArgumentException if the stored text matches no constant.
                    mitem.type = MediaItem.Type.valueOf(item["MimeType"].toString())
                    mitem.thumb = File(item["Thumb"].toString())
                    mp.items.add(mitem)
                }

            }
            // An empty package is put at index 0 after the stored ones. insert() and update()
            // remove an empty package at index 0 before saving, so this entry is never written.
            rp.mediaPackages.add(0, MediaPackage(rp))

            return rp;
        }



        /**
         * Returns the report RefIDs whose BASEOBJECT row has Sync = 1, joined on RefID. The list
         * is empty when nothing matches.
         */
        fun getDataForSync(ctx: Context): List<Long> {
            val sql = """
                Select ConstructionDiaryReport.RefID
                from
                    ConstructionDiaryReport
                    JOIN BASEOBJECT on BASEOBJECT.RefID = ConstructionDiaryReport.RefID
                where
                    Sync = 1
            """.trimIndent()
            val results = arrayListOf<Long>()
            ctx.database.use {
                this.rawQuery(sql, null).use { cursor ->
                    if (cursor.count > 0) {
                        // moveToNext starts before the first row, so the loop reads column 0 of
                        // every result row in order.
                        while (cursor.moveToNext()) {
                            results.add(cursor.getLong(0))
                        }
                    }
                    cursor.close()
                }
            }
            return results
        }
    }


    /**
     * The order matters: the base object is written first, then the report row, and only then the
     * child activities and media packages.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("ConstructionDiaryReport", null, values)
        }
        activities.save(ctx)
        if (mediaPackages.size > 0) {
            // Only index 0 is checked, so an empty package anywhere else in the list is still
            // saved.
            if (mediaPackages[0].items.isEmpty()) mediaPackages.removeAt(0)
            mediaPackages.save(ctx)
        }
    }

    /**
     * Mirrors insert: base object, then the report row matched by RefID, then the children. The
     * same empty-package removal at index 0 applies.
     */
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("ConstructionDiaryReport", values, "RefID = ${refID}", null)
        }
        activities.save(ctx)
        if (mediaPackages.size > 0) {
            if (mediaPackages[0].items.isEmpty()) mediaPackages.removeAt(0)
            mediaPackages.save(ctx)
        }
    }

    /**
     * Reading this property has a side effect: each access copies the visitors' additional text
     * into AdditionalVisitors before building the column values.
     */
    val values: ContentValues
        get() {
            var v = ContentValues()
            AdditionalVisitors = visitors.getAdditionalVisitors()
            v.put("RefID", refID)
            v.put("ProjectID", ProjectID)
            v.put("ProjectRefID", ProjectRefID)
            v.put("StartTime", startTime)
            v.put("EndTime", endTime)
            v.put("Temperature", temperature)
            v.put("ReportDate", ReportDate)
            v.put("AdditionalVisitors", AdditionalVisitors)
            v.put("Weather", weather)
            v.put("ConstructionDiaryRefID", ConstructionDiaryRefID)
            v.put("SpecialIncidents", specialIncidents)
            // joinToString uses ", " by default, so checked IDs [3, 7] give "3, 7", which becomes
            // "3,7" here. load splits that text back to match visitors by ID.
            v.put(
                "Visitors",
                visitors.getCheckedIDs().joinToString().replace(" ", "")
            ) // comma-separated checked visitor IDs without spaces
            return v
        }

}
