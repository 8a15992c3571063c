/*
 * Stores one construction diary row that links a project reference to a JSON configuration string,
 * and offers two lookups on the ConstructionDiary table. insert and update first run the
 * BaseObject step, then write the column map built by getValues, so both writes share the same
 * three columns. actAsProject reads the configuration of one row for a project and checks a flag
 * in it, and getProjectRefId maps a diary RefID back to its project.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context
import at.vallarix.newtestapp.Classes.Utils.getErrorDateTime
import org.json.JSONObject
import org.jetbrains.anko.db.select

class ConstructionDiary() : BaseObject() {
    var ProjectRefID : Long = 0
    var Configuration : String = ""

    companion object {
        /**
         * Returns true only when the stored JSON holds ActAsProjectDiary as the string "true",
         * e.g. {"ActAsProjectDiary":"true"}. The boolean form {"ActAsProjectDiary":true} compares
         * unequal and gives false. No row or an empty column gives "" and false. Unparsable JSON
         * or a missing key throws, is logged, and gives false.
         */
        fun actAsProject(ctx: Context, projectRefID : Long) : Boolean{
            val s = ctx.database.use {
                select("ConstructionDiary", "Configuration")
                        .whereArgs("ProjectRefID = $projectRefID")
                        .limit(1)
                        .exec {
                            if(this.count > 0){
                                this.moveToNext()
                                this.getString(0)
                            } else ""
                        }
            }
            try {
                if (s.length > 0) {
                    val j: JSONObject = JSONObject(s.toString())
                    return j.get("ActAsProjectDiary") == "true"
                }
            } catch (ex: Exception) {
                Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "ConstructionDiary/line 45", ex.message.toString()))
            }
            return false
        }

        /**
         * Returns 0L when no diary row has this RefID, so callers cannot tell "not found" from a
         * stored ProjectRefID of 0.
         */
        fun getProjectRefId(ctx: Context, refID : Long) : Long {
            return ctx.database.use {
                select("ConstructionDiary", "ProjectRefID")
                        .whereArgs("RefID = $refID")
                        .orderBy("RefID desc")
                        .limit(1)
                        .exec {
                            if (this.count > 0) {
                                this.moveToNext()
                                this.getLong(0)
                            } else 0L
                        }
            }
        }
    }

    override fun insert(ctx: Context){
        super.insert(ctx)
        ctx.database.use {
            insert("ConstructionDiary", null, getValues())
        }
    }
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("ConstructionDiary", getValues() , "RefID=$refID", null)
        }
    }
    /**
     * The keys must match the ConstructionDiary column names, and refID is the value BaseObject
     * holds.
     */
    fun getValues() : ContentValues {
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("ProjectRefID", ProjectRefID)
        values.put("Configuration", Configuration)
        return values
    }
}
