/*
 * Runs the documentation page of the diary report: it lists the report's media packages and lets
 * the user collect photos and videos into a new package through a dialog. onCreateView makes sure
 * the shared Diary.constructionDiaryReport.mediaPackages list has an entry at index 0, the package
 * being filled, and binds the list to a RecyclerView. The "addMedia" button builds mediaDialog,
 * whose first photo slot opens a camera-or-gallery chooser. onActivityResult adds the returned
 * files to package 0 and calls refreshDialog to redraw the previews. OK commits the package and
 * Abbrechen replaces package 0 with an empty one.
 */
package at.vallarix.newtestapp.Classes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.Utils.getStringDateTime
import at.vallarix.newtestapp.Classes.Utils.getTumb
import at.vallarix.newtestapp.Classes.Utils.getVideoThumb
import at.vallarix.newtestapp.Classes.Utils.keyboardIsOpen
import at.vallarix.newtestapp.Classes.Utils.toast
import at.vallarix.newtestapp.Diary

import com.coursion.freakycoder.mediapicker.galleries.Gallery

import java.io.File

class Documentation : Fragment() {
    /**
     * Assigned only when the "addMedia" click builds the dialog; refreshDialog and
     * onActivityResult read it, so they work only after that dialog has been created.
     */
    lateinit var mediaDialog: AlertDialog
    lateinit var documentation: View
    /**
     * Set back to "rec" whenever the dialog closes through OK or Abbrechen.
     */
    var recordstatus : String = "rec"
    /**
     * Filled in onAttach and used as the Context for dialogs, adapters, resources and
     * FileProvider.
     */
    lateinit var mContext : Context

    /**
     * Handles two launches from the chooser: request code 32 from the gallery picker and
     * Diary.CAMERAREQUEST from the camera.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // 32: result of the gallery picker
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picker returns the chosen files as a list of plain file paths under the
                // "result" key.
                val paths = data.getStringArrayListExtra("result")

                for (path in paths) {
                    try {
                        val uri = Uri.fromFile(File(path))
                        if (uri != null) {
                            // Type is decided by a case-insensitive substring test on the whole
                            // path, so "IMG.JPG" counts as an image and an extension anywhere in
                            // the path matches.
                            if (uri.path.contains(".jpg",true)){
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(localPath = uri.path,type = MediaItem.Type.image,thumb = getTumb(File(uri.path)))
                            }
                            if (uri.path.contains(".png",true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(localPath = uri.path,type = MediaItem.Type.image,thumb = getTumb(File(uri.path)))
                            }
                            if (uri.path.contains(".gif",true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(localPath = uri.path,type = MediaItem.Type.image,thumb = getTumb(File(uri.path)))
                            }
                            if (uri.path.contains(".bmp",true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(localPath = uri.path,type = MediaItem.Type.image,thumb = getTumb(File(uri.path)))
                            }
                            if (uri.path.contains(".mp4",true)) {
                                var fail = true
                                // videos are limited to 15000 KB
                                if(File(uri.path).length() / 1024 < 15000){
                                    Diary.constructionDiaryReport.mediaPackages.AddMediaItem(localPath = uri.path,type = MediaItem.Type.video,thumb = getVideoThumb(File(uri.path)))
                                    fail = false
                                }
                                if(fail )toast(activity!!, "Datei ist zu groß!\nMaximal 15MB erlaubt")
                            }
                        }
                        refreshDialog()
                    }catch (e:Exception){
                        // Any exception thrown while adding one path is logged with this location
                        // tag, and the loop goes on with the next path.
                        Khttp.errorlog(mContext,"Error","MediaDialog/onActivityresult/DiaryClasses/Documentation",e.message.toString())
                    }
                    refreshDialog()
                }
            }
        }
        // The camera writes its image straight into Diary.photoFile, which the chooser set before
        // launching, so only that path needs recording here; if it is null nothing is added, but
        // the previews are still redrawn.
        if (resultCode == Activity.RESULT_OK && requestCode == Diary.CAMERAREQUEST) {
            val f = Diary.photoFile
            if (f != null) {
                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(localPath = f.path,type = MediaItem.Type.image,thumb = getTumb(f))
            }
            refreshDialog()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Redraws the dialog from package 0 only. It shows the audio and video markers when such items
     * exist and puts image thumbnails into up to three slots. It never hides a marker or clears a
     * slot, so previews only grow.
     */
    fun refreshDialog(){
        Diary.constructionDiaryReport.mediaPackages[0].items.forEach {
            if (it.type == MediaItem.Type.audio) mediaDialog.findViewById<ImageView>(R.id.audioadd).visibility = View.VISIBLE
            if (it.type == MediaItem.Type.video) mediaDialog.findViewById<ImageView>(R.id.videoadd1).visibility = View.VISIBLE
        }
        val picuris : MutableList<MediaItem> = mutableListOf<MediaItem>()
        Diary.constructionDiaryReport.mediaPackages[0].items.forEach {
            // Copies are wrapped in a throwaway MediaPackage; only their thumb is read below.
            if (it.type == MediaItem.Type.image) picuris.add(MediaItem(mediaPackage = MediaPackage(BaseObject()),file = it.file.toString(),type = it.type,thumb = it.thumb))
        }
        when (picuris.size) {
            0 -> {}
            // One image fills photoadd1 and two fill both slots. With three or more, the third
            // thumbnail becomes text3's rounded background; beyond three, text3 shows the surplus,
            // so five images show "+2".
            1 -> {mediaDialog.findViewById<ImageView>(R.id.photoadd1).setImageURI(Uri.fromFile(picuris[0].thumb)) }
            2 -> {mediaDialog.findViewById<ImageView>(R.id.photoadd1).setImageURI(Uri.fromFile(picuris[0].thumb))
                mediaDialog.findViewById<ImageView>(R.id.photoadd2).setImageURI(Uri.fromFile(picuris[1].thumb)) }
            else -> {mediaDialog.findViewById<ImageView>(R.id.photoadd1).setImageURI(Uri.fromFile(picuris[0].thumb))
                mediaDialog.findViewById<ImageView>(R.id.photoadd2).setImageURI(Uri.fromFile(picuris[1].thumb))
                // The third image must have a thumb, otherwise the !! throws.
                mediaDialog.findViewById<TextView>(R.id.text3).background = RoundedBitmapDrawableFactory.create(mContext.resources,picuris[2].thumb!!.path)
                if (picuris.size > 3){
                    mediaDialog.findViewById<TextView>(R.id.text3).bringToFront()
                    mediaDialog.findViewById<TextView>(R.id.text3).setShadowLayer(30F, 0F, 0F, 0xFF000000.toInt())
                    mediaDialog.findViewById<TextView>(R.id.text3).text = "+${picuris.size - 3}"
                    }
                }

            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        documentation= inflater.inflate(R.layout.diary_dokumentation, container, false)

        // Index 0 must exist because refreshDialog and the Abbrechen handler index into it
        // directly.
        if (Diary.constructionDiaryReport.mediaPackages.isEmpty()) Diary.constructionDiaryReport.mediaPackages.add(MediaPackage(Diary.constructionDiaryReport))

        documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).setBackgroundColor(Color.WHITE)
        documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).layoutManager = LinearLayoutManager(mContext)
        documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        // The adapter gets the live shared list, so later changes to it show up once the adapter
        // is set again.
        documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).adapter = DiaryPackageViewAdapter(mContext,activity as Diary,true,Diary.constructionDiaryReport.mediaPackages)

        documentation.findViewById<TextView>(R.id.addMedia).setOnClickListener {
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("Medienpacket erstellen")
            builder.setView(R.layout.diary_dokumentation_dialog)
            builder.setIcon(R.drawable.media_black)
            builder.setCancelable(false)
            builder.setPositiveButton("OK") { dialog, id ->
                val committed = Diary.constructionDiaryReport.mediaPackages.canCommitFirstMediaPackage()
                if (committed) {
                    Diary.constructionDiaryReport.mediaPackages.addEmptyMediaPackage()
                    toast(activity!!, "saved")
                }

                // Uses the typed description if there is one, otherwise the current date-time
                // string. It is written to the package at index 1, not 0.
                if(mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.isNotEmpty() && committed){
                    Diary.constructionDiaryReport.mediaPackages[1].description = mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                }
                else if (committed){
                    Diary.constructionDiaryReport.mediaPackages[1].description = getStringDateTime()
                }

                recordstatus = "rec"
                // A new adapter is set so the list shows the packages as they are after the
                // commit.
                documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).adapter = DiaryPackageViewAdapter(mContext,activity as Diary,true,Diary.constructionDiaryReport.mediaPackages)
                dialog.dismiss()
            }

            builder.setNegativeButton("Abbrechen") { dialog, id ->
                if (Diary.constructionDiaryReport.mediaPackages.isNotEmpty()) {
                    // Cancelling throws away everything collected in package 0 and puts a fresh,
                    // date-stamped package in its place.
                    Diary.constructionDiaryReport.mediaPackages[0] = MediaPackage(Diary.constructionDiaryReport)
                    Diary.constructionDiaryReport.mediaPackages[0].description = getStringDateTime()
                    toast(activity!!, "discard")
                    recordstatus = "rec"

                }
                dialog.dismiss()
            }
            mediaDialog = builder.create()
            // An AlertDialog creates its content views when it is shown, so the findViewById
            // lookups below must come after show().
            mediaDialog.show()
            mediaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0,157,220))
            mediaDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(0,157,220))

            mediaDialog.findViewById<ImageView>(R.id.photoadd1)!!.setOnClickListener{
                val selectBuilder = AlertDialog.Builder(mContext)
                selectBuilder.setView(R.layout.diary_dialog_selection)
                val selectdialog = selectBuilder.create()
                selectdialog.show()

                // The camera route runs only if some app can handle ACTION_IMAGE_CAPTURE;
                // otherwise the tap just closes the chooser.
                selectdialog.findViewById<AppCompatImageView>(R.id.cameraselect)!!.setOnClickListener{
                    selectdialog.dismiss()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (intent.resolveActivity(activity!!.packageManager) != null) {
                        // The file is named by the current date-time inside Diary.diaryPath; if
                        // building it throws, photoFile stays null and the camera is not started.
                        Diary.photoFile = try {File(Diary.diaryPath, "${getStringDateTime()}.jpg")} catch (e: Exception) {null}
                        if (Diary.photoFile != null) {
                            // The authority string must match the FileProvider declared for the
                            // app, or getUriForFile throws.
                            val photoURI: Uri = FileProvider.getUriForFile(mContext,"at.vallarix.handyCubes.fileprovider", Diary.photoFile!!)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            startActivityForResult(intent, Diary.CAMERAREQUEST)
                        }
                    }
                }

                selectdialog.findViewById<AppCompatImageView>(R.id.galeryselect)!!.setOnClickListener{
                    selectdialog.dismiss()
                    val mIntent = Intent(mContext, Gallery::class.java)
                    mIntent.putExtra("title", "Medien auswählen")
                    mIntent.putExtra("mode", 1)
                    // Lets the user pick up to 30 files; they come back through onActivityResult
                    // with request code 32.
                    mIntent.putExtra("maxSelection", 30)
                    startActivityForResult(mIntent,32)
                }
            }

            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false

            // show the cursor only while the soft keyboard is open
            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    // Each touch schedules a check one second later, giving the keyboard time to
                    // open or close before the cursor is shown or hidden to match. Returning false
                    // leaves normal touch handling, such as focus, to the EditText.
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            val open = keyboardIsOpen(activity)
                            if (open) mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = true
                            else if (!open) mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false
                        }
                    }, 1000)
                    return false
                }
            })

            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Hides the cursor when Enter is released; returning false lets the key event
                    // go on to the EditText.
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                        if (event!!.action == KeyEvent.ACTION_UP)
                            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false
                    return false
                }
            })
        }

        return documentation
    }
}
