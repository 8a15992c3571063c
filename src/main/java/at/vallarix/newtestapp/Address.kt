/*
 * Maps an address record onto an Address table row that shares its RefID with a BaseObject row.
 * insert and update run the BaseObject step first and then write the address columns from
 * getValues. getAddress joins both tables by RefID and builds an Address with Anko's classParser,
 * which passes the selected columns in order to the seven-argument constructor.
 */
package at.vallarix.newtestapp

import android.content.ContentValues
import android.content.Context
import at.vallarix.newtestapp.Classes.BaseObject
import at.vallarix.newtestapp.Classes.database
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

class Address : BaseObject {
    val CityLabel: String
    val ZipCode: String
    val Street: String

    constructor(id: Long, refID: Long, UID: String, Label: String, CityLabel: String, ZipCode: String, Street: String) : super(id, refID, UID, Label) {
        this.CityLabel = CityLabel
        this.ZipCode = ZipCode
        this.Street = Street
    }

    override fun insert(ctx : Context)
    {
        super.insert(ctx)
        ctx.database.use {
            insert("Address", null, this@Address.getValues())
        }
    }

    override fun update(ctx: Context)
    {
        super.update(ctx)
        ctx.database.use {
            // Matches the row by refID, not by ID, so this value must equal the RefID that was
            // stored when the row was inserted.
            update("Address", this@Address.getValues(), "RefID=" + this@Address.refID, null)
        }
    }

    fun getValues(): ContentValues
    {
        var values = ContentValues()
        values.put("RefID", refID)
        values.put("CityLabel", CityLabel)
        values.put("ZipCode", ZipCode)
        values.put("Street", Street)
        return values
    }

    companion object {
        fun getAddress(ctx: Context, id: Long): Address {
            val parser = classParser<Address>()
            return ctx.database.use {
                // get(0) throws when no BaseObject has this ID, because the parsed list is then
                // empty.
                rawQuery("Select BASEOBJECT.ID, BASEOBJECT.RefID, BASEOBJECT.UID, BASEOBJECT.Label,  CityLabel,  ZipCode, Street from ADDRESS JOIN BASEOBJECT on BASEOBJECT.RefID = ADDRESS.RefID where BaseObject.ID=" + id, null).parseList(parser)
            }.get(0)
        }
    }
}
