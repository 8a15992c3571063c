/*
 * Stores a CubeUser as a CUBEUSER row linked by refID to the BaseObject data that the superclass
 * call handles. insert and update call the superclass first, then write RefID and Name.
 * getAllUsers joins both tables on RefID and builds one CubeUser per row.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.update

class CubeUser(id:Long, refID:Long, UID:String, Label:String, var Name : String) : BaseObject(id, refID, UID, Label) {

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("CUBEUSER", "RefID" to refID,
                    "Name" to Name)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("CUBEUSER", "RefID" to refID,
                    "Name" to Name)
                    .whereArgs("RefID = $refID")
                    .exec()
        }
    }

    companion object {
        fun getAllUsers(ctx: Context): List<CubeUser> {

            return ctx.database.use {
                // Column order ID, RefID, UID, Label, Name matches the constructor parameters,
                // which classParser fills by position.
                val query = "Select BaseObject.ID, CUBEUSER.RefID, UID, Label, Name " +
                        "from CUBEUSER JOIN BASEOBJECT on BASEOBJECT.RefID = CUBEUSER.RefID"



                val res = rawQuery(query, null);

                res.parseList(classParser<CubeUser>())
            }
        }
    }
}
