/*
 * Holds the media packages of one parent object and keeps the current package at index 0.
 * AddMediaItem puts each new item into that first package and creates it when the list is empty.
 * save gives every package the parent's current refID before saving it.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context

import at.vallarix.newtestapp.Diary

import java.io.File

class MediaPackageCollection(val parentObject : BaseObject) : ArrayList<MediaPackage>() {
    fun AddMediaItem(localPath : String, type : MediaItem.Type, thumb : File?) {
        var mp : MediaPackage
        if (isEmpty()) {
            mp = MediaPackage(parentObject)
            add(0, mp)
        }
        else
            mp = this[0]
        mp.items.add(MediaItem(mp, localPath, type, thumb))
    }

    fun save(ctx : Context) {
        forEach {
            it.parentRefID = parentObject.refID
            it.save(ctx)
        }
    }

    val IDs : List<Long>
        get() = map {it.ID}

    /**
     * This is false for an empty list and also for a first package that has no items.
     */
    fun canCommitFirstMediaPackage() : Boolean {
        if (!isEmpty()) {
            return this[0].items.size > 0
        }
        return false
    }

    fun addEmptyMediaPackage() {
        // The new package comes before the older ones and becomes the one that AddMediaItem fills.
        add(0, MediaPackage(Diary.constructionDiaryReport))
    }
}
