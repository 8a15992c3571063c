/*
 * Groups the media items of one package so they are saved or deleted together, each stamped with
 * that package's RefID before saving.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context

class MediaItemCollection(val mediaPackage : MediaPackage) : ArrayList<MediaItem>() {
    fun save(ctx : Context) {
        forEach {
            it.mediaPackageRefID = mediaPackage.refID
            it.save(ctx)
        }
    }

    fun delete(ctx : Context) {
        forEach {
            it.delete(ctx)
        }
    }
}
