/*
 * Stores a labelled record in the BASEOBJECT table, keyed by RefID, with each query run inside a
 * ctx.database.use block. save calls exists to choose between insert and update. insert first
 * takes a RefID from getNextRefID while it is still zero. setQueueForSync marks the object in
 * memory only, and setSyncFinished writes Sync back as 0. The companion functions look up ID from
 * RefID and RefID from ID without needing an instance.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context
import com.google.gson.annotations.SerializedName
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

open class BaseObject {
    var UID: String =""
    @SerializedName("Label") var label: String =""
    var ID: Long = 0
    var refID: Long =0
    private var Sync: Int =0


    //Get RefID for newest ID
    companion object{
        /**
         * Returns the highest RefID stored for this ID, or 0 when no row matches; rows with ID 5
         * and RefIDs 3 and 7 give 7.
         */
        fun getRefID(ctx: Context, id: Long): Long {
        return ctx.database.use {
            select("BaseObject", "RefID").whereArgs("ID = $id").orderBy("RefID desc").limit(1) .exec {
                if (this.count > 0) {
                    moveToNext()
                    this.getLong(0)
                } else {
                    0L
                }
            }
        }
    }

        //Get ID for newest RefID
        fun getID(ctx: Context, refid: Long): Long {
            return ctx.database.use {
                // Returns the ID of a row with this RefID, or 0 when no row matches.
                select("BaseObject", "ID").whereArgs("RefID = $refid").orderBy("RefID desc").limit(1) .exec {
                    if (this.count > 0) {
                        moveToNext()
                        this.getLong(0)
                    } else {
                        0L
                    }
                }
            }
        }
    }

    constructor(){
    }

    constructor(id: Long, refID: Long, uid: String, label: String) {
        this.ID=id
        this.refID=refID
        this.UID=uid
        this.label=label
    }

    fun setQueueForSync(){
        // Changes only the field; the table sees it on the next insert, update or save.
        Sync=1
    }

    fun setSyncFinished(ctx: Context){
        Sync=0
        ctx.database.use {
            // Every row with this RefID gets Sync 0, not just one.
            this.update("BASEOBJECT", "Sync" to Sync).whereArgs("RefID="+this@BaseObject.refID).exec()
        }
    }

    fun exists(ctx: Context): Boolean {
        // A RefID of 0 means none has been assigned yet, so the object counts as new and no query
        // runs.
        if(refID==0L){
            return false
        }else{
            return ctx.database.use {
                select("baseObject").whereArgs("RefID = $refID").exec {
                    if(count>0) {
                        true
                    }else{
                        false
                    }
                }
            }
        }
    }

    open fun insert(ctx: Context) {
        if(refID==0L) {
            // The RefID must be set before the insert because update, delete and exists all find
            // the row by it.
            refID = getNextRefID(ctx)
        }
        ctx.database.use {
            this.insert("BASEOBJECT", "ID" to ID, "RefID" to refID, "UID" to UID, "Label" to label, "Sync" to Sync)
        }
    }

    open fun load(ctx: Context) {

    }

    open fun update(ctx: Context) {
        ctx.database.use {
            this.update("BASEOBJECT", "ID" to ID, "RefID" to refID, "UID" to UID, "Label" to label, "Sync" to Sync).whereArgs("RefID="+this@BaseObject.refID).exec()
        }
    }

    open fun save(ctx: Context) {
        // If refID is still 0, exists returns false, so the object is inserted and gets a new
        // RefID.
        if(!exists(ctx)) {
            insert(ctx)
        }else{
            update(ctx)
        }
    }


    open fun delete(ctx: Context){
        ctx.database.use {
            this.delete("BASEOBJECT", "RefID = $refID")
        }
    }

    fun getBaseObjectValues(): ContentValues {
            var cv = ContentValues()
            cv.put("ID",this.ID)
            cv.put("RefID",this.refID)
            cv.put("UID",this.UID)
            cv.put("Label",this.label)
            cv.put("Sync",this.Sync)
        return cv
    }

    //gets the next free RefID
    fun getNextRefID(ctx: Context): Long {
        // The result is the largest stored RefID plus 1, so a largest value of 41 gives 42 and an
        // empty table gives 1.
        var nextRefID: Long=1

        return ctx.database.use {
            select("BaseObject", "RefID").orderBy("RefID desc").limit(1) .exec {
                if (this.count > 0) {
                    moveToNext()
                    nextRefID+this.getLong(0)
                } else {
                    nextRefID
                }
            }
        }
    }

}
