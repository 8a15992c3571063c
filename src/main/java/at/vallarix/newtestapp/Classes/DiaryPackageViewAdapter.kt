/*
 * Binds MediaPackage entries to RecyclerView rows. Each row shows audio and video icons, up to two
 * photo thumbnails, a third thumbnail behind a "+n" overflow count, and the package description.
 * Adapter position p shows list[p+1], so list[0] is never displayed and the item count is
 * list.size-1. When popup is true, tapping a row opens a menu. It can page through the package's
 * photos and video thumbnails in a dialog, or remove the package from
 * Diary.constructionDiaryReport.mediaPackages and refresh the list.
 */
package at.vallarix.newtestapp.Classes

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

import java.io.File

/**
 * @param ctx  Context
 * @param activity Diary activity
 * @param popup  Popup on Leftklick if true
 * @param list  Array vom mediaPackage Objekt
 * @see MediaPackage
 * @constructor Konstruktor for eine MultiMedia elemente
 */

class DiaryPackageViewAdapter(val ctx: Context, val activity: Diary, val popup: Boolean, val list: MutableList<MediaPackage>)
    : RecyclerView.Adapter<DiaryPackageViewAdapter.ViewHolder>() {

    /**
     * @param parent parent Object
     * @param viewType type
     * @return view
     * @see ViewHolder
     * @see RecyclerView
     *
     * Inflater for MultiMedia elemente
     *
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // The row is inflated without attaching it to the parent, because RecyclerView attaches it
        // itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.diary_dokumentation_dialog, parent, false))
    }

    /**
     * Holds the row's views, which are looked up once per holder rather than on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image1: ImageView = itemView.findViewById(R.id.photoadd1)
        val image2: ImageView = itemView.findViewById(R.id.photoadd2)
        /**
         * Carries the third photo as its background and the "+n" count for any photos beyond
         * three.
         */
        val phototext: TextView = itemView.findViewById(R.id.text3)
        val text: TextView = itemView.findViewById(R.id.textbeschreibung)
        val video: ImageView = itemView.findViewById(R.id.videoadd1)
        val audio: ImageView = itemView.findViewById(R.id.audioadd)
    }

    /**
     * @param holder   viewholder
     * @param position  number
     *
     * Configuration der ganzen MediaElemente(Audio,Video,Images) im richtigen Layout
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Offsets by one, so position 0 binds list[1]. This pairs with getItemCount returning
        // list.size-1.
        val i = position+1
        // A recycled holder starts from the row's inflated state.
        holder.audio.visibility = View.GONE
        holder.video.visibility = View.GONE
        holder.image1.setImageResource(android.R.drawable.ic_menu_camera)
        holder.image2.setImageDrawable(null)
        holder.image2.visibility = View.VISIBLE
        holder.phototext.visibility = View.VISIBLE
        holder.phototext.background = null
        holder.phototext.text = ""
            // Each audio or video item makes its icon visible, and checkIconStatus runs once for
            // every such item.
            for (media in list[i].items) {
                if (media.type == MediaItem.Type.audio) {
                    holder.audio.visibility = View.VISIBLE
                    activity.checkIconStatus()
                }
                if (media.type == MediaItem.Type.video) {
                    holder.video.visibility = View.VISIBLE
                    activity.checkIconStatus()
                }
        }
             // Copies each image item under a placeholder MediaPackage(BaseObject()), keeping its
             // file path and thumbnail.
             val allPhotos = mutableListOf<MediaItem>()

        for (media in list[i].items) {
            if (media.type == MediaItem.Type.image) {
                val photo = MediaItem(MediaPackage(BaseObject()), media.file.toString(),
                        MediaItem.Type.image, media.thumb)
                allPhotos.add(photo)
            }

        }
        // Example: one photo fills image1 and hides image2 and phototext. Two photos fill both
        // images. With five photos, the third goes behind phototext, which reads "+2". With no
        // photos, image1 keeps the camera icon.
        if (allPhotos.size == 1) {
            holder.image1.setImageURI(Uri.fromFile(allPhotos[0].thumb))
            holder.image2.visibility = View.INVISIBLE
            holder.phototext.visibility = View.INVISIBLE
            activity.checkIconStatus()
        }
        if (allPhotos.size == 2) {
            holder.image1.setImageURI(Uri.fromFile(allPhotos[0].thumb))
            holder.image2.setImageURI(Uri.fromFile(allPhotos[1].thumb))
            holder.phototext.visibility = View.INVISIBLE
            activity.checkIconStatus()
        }
        if (allPhotos.size > 2) {
            holder.image1.setImageURI(Uri.fromFile(allPhotos[0].thumb))
            holder.image2.setImageURI(Uri.fromFile(allPhotos[1].thumb))
            activity.checkIconStatus()
            // The third photo's thumbnail must be non-null because of the !!. Its file path is
            // decoded into a rounded drawable.
            holder.phototext.background = RoundedBitmapDrawableFactory.create(ctx.resources,
                            allPhotos[2].thumb!!.path)
            if (allPhotos.size > 3) {
                holder.phototext.bringToFront()
                holder.phototext.setShadowLayer(1.5f, 1.5f, 1.5f, Color.BLACK)
                holder.phototext.text = "+${allPhotos.size - 3}"

            }
        }
             // The description appears as the hint of a disabled text view, so the list never lets
             // it be edited.
             holder.text.hint = list[i].description
             holder.text.isEnabled = false

             if (popup) {

            // The listener captures i, so both menu actions work on the package bound at this
            // time.
            holder.itemView.setOnClickListener{v: View ->
                val pop = PopupMenu(ctx, v)
                    pop.setOnMenuItemClickListener {
                        val id = it.itemId
                        when (id) {

                            R.id.playmediapackage -> {
                                // The dialog uses the mediapackagepageritem layout with the
                                // description as its title. The button color is set after show()
                                // because the dialog's buttons exist only once it is shown.
                                val mbuilder = AlertDialog.Builder(ctx)
                                mbuilder.setTitle(list[i].description)
                                mbuilder.setView(R.layout.mediapackagepageritem)
                                mbuilder.setPositiveButton("OK") { dialog, which ->
                                    dialog.dismiss()
                                }
                                val mdialog = mbuilder.create()
                                mdialog.show()
                                mdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 157, 220))

                                // video thumbnails are appended to a copy of the photo list for the
                                // pager, so each opening adds them once
                                val allPhotos = allPhotos.toMutableList()
                                for (media in list[i].items) {

                                    if (media.type == MediaItem.Type.video) {
                                        val m = MediaItem(MediaPackage(BaseObject()), media.thumb.toString(),
                                                MediaItem.Type.image, media.thumb)
                                        allPhotos.add(m)
                                    }
                                }
                                // count indexes the pager list, and both arrows wrap around. With
                                // three entries, left from 0 goes to 2 and right from 2 goes to 0.
                                // With no photos or videos, the dialog shows only its title and
                                // the OK button.
                                if (allPhotos.isNotEmpty()) {
                                    var count = 0
                                    // Photo entries load from their file path. Video entries load
                                    // their thumbnail, because their file field was set from
                                    // media.thumb.
                                    mdialog.findViewById<ImageView>(R.id.image_dialog).setImageURI(Uri.fromFile(File(allPhotos[count].file)))
                                    mdialog.findViewById<ImageView>(R.id.dialog_left).setOnClickListener {
                                        count--
                                        if (count < 0) {
                                            count = allPhotos.size - 1
                                            mdialog.findViewById<ImageView>(R.id.image_dialog).setImageURI(Uri.fromFile(File(allPhotos[count].file)))
                                        }else
                                             mdialog.findViewById<ImageView>(R.id.image_dialog).setImageURI(Uri.fromFile(File(allPhotos[count].file)))

                                    }


                                    mdialog.findViewById<ImageView>(R.id.dialog_right).setOnClickListener {
                                        count++
                                        if (count > allPhotos.size - 1) {
                                            count = 0
                                            mdialog.findViewById<ImageView>(R.id.image_dialog).setImageURI(Uri.fromFile(File(allPhotos[count].file)))
                                        } else
                                            mdialog.findViewById<ImageView>(R.id.image_dialog).setImageURI(Uri.fromFile(File(allPhotos[count].file)))
                                    }
                                }
                            }

                            R.id.deletemediapackage -> {
                                // remove(element) drops the first equal entry, which is the one at
                                // index i in the report's package list. notifyDataSetChanged then
                                // rebinds every row, so all positions and captured indices are
                                // refreshed.
                                Diary.constructionDiaryReport.mediaPackages.remove(Diary.constructionDiaryReport.mediaPackages[i])
                                notifyDataSetChanged()
                                val size = Diary.constructionDiaryReport.mediaPackages.size
                                println(size)
                            }
                            else -> {}
                        }
                        // Returning true marks the menu click as handled.
                        true
                    }
                pop.inflate(R.menu.rightklickmenu)

                // force the popup menu to show its icons via reflection
                try {
                    val fieldPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                    fieldPopup.isAccessible = true
                    val mPopup = fieldPopup.get(pop)
                    // Reaches PopupMenu's private mPopup field and calls setForceShowIcon(true) on
                    // it. Any exception from this is swallowed.
                    mPopup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(mPopup, true)
                } catch (e: Exception) {
                } finally {
                    // Showing the menu in finally means it appears even when the reflection fails,
                    // just without icons.
                    pop.show()
                }
                }
            }


    }

    /**
     * Returns one less than the list size, matching the +1 offset in onBindViewHolder. For
     * example, a list of four packages gives three rows.
     */
    override fun getItemCount(): Int {
        return list.size-1
    }

}
