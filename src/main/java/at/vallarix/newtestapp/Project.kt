/*
 * Stores each project as a BaseObject row plus a Project row that share a RefID, and reads
 * projects back by joining the two tables on RefID. insert and update first let BaseObject write
 * its own columns, then write Code and ParentObjectLabel. The companion functions run raw SQL and
 * hand the rows to Anko's classParser, which fills the target class's constructor parameters in
 * column order, so each select list must match that constructor. Linked addresses and same-day
 * construction diary reports are found through the project's RefID.
 */
package at.vallarix.newtestapp

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import at.vallarix.newtestapp.Classes.BaseObject
import at.vallarix.newtestapp.Classes.database
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.update

class Project(_id : Long, refID : Long, UID : String, Label : String, var Code: String, var ParentObjectLabel: String?) : BaseObject(_id, refID, UID, Label){

    /**
     * The BaseObject row is written first; the Project row carries only RefID as its link to it.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("Project", "RefID" to refID, "Code" to Code, "ParentObjectLabel" to ParentObjectLabel)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            // Rewrites all three columns of every Project row whose RefID equals this object's
            // refID.
            update("Project", "RefID" to refID, "Code" to Code, "ParentObjectLabel" to ParentObjectLabel)
                    .whereArgs("RefID = " + refID)
                    .exec()
        }
    }

    private fun getValues(): ContentValues {
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("Code", Code)
        values.put("ParentObjectLabel", ParentObjectLabel)
        return values
    }


    companion object {
        fun getSortedProjects(ctx: Context, date: Long) : List<Project> {
            var result = listOf<Project>()

            // projects ordered by the start time of their first construction diary report (descending), then by label
            val sortedProjects : List<SortedProjects> = ctx.database.use {
                // Column 7 is the earliest StartTime among the project's reports, because the
                // subquery sorts ascending and keeps one row; ifnull turns a project without
                // reports into 0. Sorting on it descending puts the most recently started projects
                // first, and ties are ordered by Label.
                rawQuery("""Select BaseObject.ID, Project.RefID, UID, Label, Code, ParentObjectLabel,

                               ifnull((Select ConstructionDiaryReport.StartTime
                                    from ConstructionDiaryReport
                                    where ConstructionDiaryReport.ProjectRefID = Project.RefID order by ConstructionDiaryReport.Starttime Limit 1), 0)

                            from PROJECT
                            JOIN BASEOBJECT on BASEOBJECT.RefID = PROJECT.RefID


                            order by 7 desc , Label asc
                            """.trimMargin(), null).parseList(classParser<SortedProjects>())
            }

            // The start-time column is dropped here; only the six Project fields are copied.
            val projects = mutableListOf<Project>()
            for (project in sortedProjects) {
                projects.add(Project(project.id, project.refID, project.UID, project.Label, project.Code, project.ParentObjectLabel))
            }

            result = projects

            return result
            }

        @SuppressLint("Recycle")
        fun getAllProjects(ctx: Context): List<Project> {
            var result = listOf<Project>()
            ctx.database.use {
                // The selected columns follow Project's constructor order: ID, RefID, UID, Label,
                // Code, ParentObjectLabel.
                result = rawQuery("Select BaseObject.ID, Project.RefID, UID, Label, Code, ParentObjectLabel from PROJECT JOIN BASEOBJECT on BASEOBJECT.RefID = PROJECT.RefID", null).parseList(classParser<Project>())
                }
                return result
            }

        @SuppressLint("Recycle")
        fun getAllConstructionDiaryRefIDsFromDate(ctx: Context, date: String, projects: List<Project>) : List<REFID> {
            val result = arrayListOf<REFID>()
            val projectsArray : MutableList<Long> = mutableListOf<Long>()

            for (project in projects) {
                projectsArray.add(project.refID)
            }

            // Builds an SQL list from the IDs, e.g. refIDs 4 and 9 give "(4, 9)"; an empty project
            // list gives "()", which matches no rows.
            val refids : String = projectsArray.joinToString(prefix = "(", postfix = ")")

            ctx.database.use {
                // Only the date is bound as a parameter, and it must equal ReportDate exactly;
                // each row becomes a REFID holding the report RefID and the project RefID.
                val cursor : Cursor = rawQuery("Select RefID, ProjectRefID from ConstructionDiaryReport where ProjectRefID in " + refids + " and  ConstructionDiaryReport.ReportDate = ?", arrayOf(date))

                result.addAll(cursor.parseList(classParser<REFID>()))
                cursor.close()
            }

            return result
        }

        fun getConntectedAddresses(ctx: Context, projectRefID: Long) : List<Address> {
            val result = arrayListOf<Address>()
            ctx.database.use {
                // An address qualifies when its RefID is the TargetRefID of any CONNECTION whose
                // SourceRefID is the project.
                val cursor : Cursor = rawQuery("Select BASEOBJECT.ID, ADDRESS.RefID, UID, Label, CityLabel, ZipCode, Street from ADDRESS JOIN BASEOBJECT on BASEOBJECT.RefID = ADDRESS.RefID where BaseObject.RefID in (select TargetRefID from CONNECTION where SourceRefID = " + projectRefID + ")", null)

                result.addAll(cursor.parseList(classParser<Address>()))
                cursor.close()
            }

            return result
        }

        fun getProjectByRefid(ctx: Context, refid: Long): Project {
            return ctx.database.use {
                // Takes the first matching row, so a refid with no Project row throws
                // IndexOutOfBoundsException instead of returning null.
                rawQuery("Select BaseObject.ID, Project.RefID, UID, Label, Code, ParentObjectLabel from PROJECT JOIN BASEOBJECT on BASEOBJECT.RefID = PROJECT.RefID where PROJECT.RefID=" + refid, null).parseList(classParser<Project>())
            }[0]
        }


    }

    /**
     * Same lookup, using this project's own refID.
     */
    fun getConntectedAddresses(ctx: Context) : List<Address> = getConntectedAddresses(ctx, refID)
}
