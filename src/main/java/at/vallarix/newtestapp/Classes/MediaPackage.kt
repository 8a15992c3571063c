/*
 * Stores a media package as a row in the MediaPackage table and keeps its item collection in step.
 * Saving picks insert or update by exists, writes the row from values, then saves the items.
 * Deleting removes the items first and then the package row. parentRefID is copied from the parent
 * when the package is built, and MediaPackageCollection.save refreshes it later.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context

import org.jetbrains.anko.db.delete

class MediaPackage(parentObject: BaseObject) : BaseObject() {
    var description = ""
    var parentRefID = parentObject.refID
    var items = MediaItemCollection(this)

    override fun save(ctx: Context) = if (exists(ctx))
        update(ctx)
    else
        insert(ctx)

    override fun insert(ctx: Context) {
        super.insert(ctx )
        ctx.database.use {
            insert("MediaPackage", null, values)
        }
        // Items are saved after the package row, and each item first takes this package's refID.
        items.save(ctx)
    }

    override fun update(ctx: Context) {
        super.update(ctx )
        ctx.database.use {
            update("MediaPackage", values, "RefID = ${refID}", null)
        }
        items.save(ctx)
    }

    override fun delete(ctx: Context) {
        // Items go first, while items still points at their MediaItem rows.
        items.delete(ctx)
        super.delete(ctx)
        ctx.database.use {
            delete("MediaPackage", "RefID = ${refID}")
        }
    }

    /**
     * Keys match the MediaPackage table columns. A new ContentValues is built on each read, so
     * later field changes show up on the next insert or update.
     */
    val values : ContentValues
        get() {
            val values = ContentValues()
            values.put("RefID", refID)
            values.put("ParentRefID", parentRefID)
            values.put("Description", description)
            return values
        }
}
