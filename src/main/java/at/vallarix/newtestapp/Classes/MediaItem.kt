/*
 * Stores one media file of a MediaPackage as a row in the "MediaItem" table, through the Anko
 * database helper. save inserts or updates depending on exists. Each write calls the BaseObject
 * version first, then writes the values row, matched by RefID.
 */
package at.vallarix.newtestapp.Classes

import android.content.ContentValues
import android.content.Context

import java.io.File

import org.jetbrains.anko.db.delete

class MediaItem : BaseObject {

	/**
	 * The package's ID and refID are copied at construction. Later changes to the package do not
	 * reach this item.
	 */
	constructor(mediaPackage: MediaPackage) {
		mediaPackageID = mediaPackage.ID
		mediaPackageRefID = mediaPackage.refID
	}

	constructor(mediaPackage: MediaPackage, file: String, type: Type?, thumb: File?) : this(mediaPackage) {
		this.file = file
		this.type = type
		this.thumb = thumb
	}

	var mediaPackageID: Long
	var mediaPackageRefID: Long
	var file: String? = null

	var type: Type? = null

	var thumb: File? = null

	override fun save(ctx: Context) {
		if (!exists(ctx)) {
			insert(ctx)
		} else {
			update(ctx)
		}
	}

	override fun insert(ctx: Context) {
		super.insert(ctx)
		ctx.database.use {
			insert("MediaItem", null, values)
		}
	}

	override fun update(ctx: Context) {
		super.update(ctx)
		ctx.database.use {
			update("MediaItem", values, "RefID = ${refID}", null)
		}
	}

	override fun delete(ctx: Context) {
		super.delete(ctx)
		ctx.database.use {
			delete("MediaItem", "RefID = ${refID}")
		}
	}

	val values: ContentValues
		get() {
			val cv = ContentValues()
			cv.put("RefID", refID)
			cv.put("MediaPackageID", mediaPackageID)
			cv.put("MediaPackageRefID", mediaPackageRefID)
			// The file is stored as an absolute path, so a relative name is resolved against the
			// process working directory. A null file is stored as an empty string.
			cv.put("File", if (file != null) {
				File(file).absolutePath
			} else {
				""
			})
			cv.put("Thumb", if (thumb != null) {
				thumb?.absolutePath ?: ""
			} else {
				""
			})
			// The enum name is stored (for example "image"), not its MIME string. A null type is
			// stored as image.
			cv.put("MimeType", if (type != null) {
				type?.name ?: Type.image.name
			} else {
				Type.image.name
			})

			return cv
		}

	/**
	 * Each constant's type holds a MIME string. values writes the constant's name instead.
	 */
	enum class Type(val type: String) {
		image("image/jpeg"),
		video("video/mpeg"),
		audio("audio/x-mpeg")
	}
}
