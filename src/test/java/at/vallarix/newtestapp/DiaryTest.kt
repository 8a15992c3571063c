/*
 * Robolectric tests that drive the Diary activity through its views and dialogs, then check both
 * the screen and the shared Diary.constructionDiaryReport model. Every test starts from a reset
 * app state with a running WebService, a login and a download, so the projects it opens by code
 * already exist. Small helpers build a Diary with number, label and ProjectRefID extras, find
 * views, drain the main looper, press buttons of the latest alert dialog, read the resource a
 * drawable came from, and pick files through the gallery picker. Most steps follow one pattern:
 * act on a view, idle the looper so that posted work runs, then assert.
 */
package at.vallarix.newtestapp

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.TextView
import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.ConstructionDiaryReport
import at.vallarix.newtestapp.Classes.DiaryPackageViewAdapter
import at.vallarix.newtestapp.Classes.DiaryVisitorAdapter
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.MediaItem
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.Utils.getStringDateTimeFromUnix
import at.vallarix.newtestapp.Classes.Utils.hashpwd
import at.vallarix.newtestapp.Classes.Utils.urlCompleter
import com.coursion.freakycoder.mediapicker.galleries.Gallery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import webservice.WebService
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DiaryTest {
    /**
     * Application context shared by every helper and by the model calls.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Fixed image bytes that file() writes by default and that the camera test writes into
     * Diary.photoFile.
     */
    private val PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mN4ViEHRwzEcQB2UhfBumqzYQAAAABJRU5ErkJggg==")
    /**
     * lateinit because a new service is started in each setUp and stopped in tearDown.
     */
    private lateinit var service: WebService

    @Before
    fun setUp() {
        // Order matters: state is reset before the service starts, and loginAndDownload needs the
        // running service.
        resetAppState()
        service = startService()
        loginAndDownload(ctx, service)
        // Khttp.getusers runs last, after loginAndDownload, against the same service.
        Khttp.getusers(ctx)
    }

    @After
    fun tearDown() = service.stop()

    /**
     * first throws NoSuchElementException when no project has the code, so a missing project fails
     * the test at once.
     */
    private fun project(code: String) = Project.getAllProjects(ctx).first { it.Code == code }

    /** Opens the diary as the project list does when the project with [code] is tapped. */
    private fun open(code: String): Diary {
        val p = project(code)
        // The label joins the project label and the parent object label with a newline.
        val intent = Intent(ctx, Diary::class.java).putExtra("number", p.Code)
            .putExtra("label", p.label + "\n" + p.ParentObjectLabel).putExtra("ProjectRefID", p.refID)
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(Diary::class.java, intent).setup().get()
    }

    /**
     * The !! makes a missing view fail at the lookup itself rather than at a later call.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Runs every task already posted to the main looper, so work posted by a click has finished
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Helpers that act on a dialog rely on the intended dialog being the most recently shown one.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Clicks a button of the latest dialog, the positive one by default, then idles so that the
     * dialog's handlers have run.
     */
    private fun ok(button: Int = AlertDialog.BUTTON_POSITIVE) { dialog().getButton(button).performClick(); idle() }
    /**
     * Resource id the view's drawable was created from; the cast fails if the view is not an
     * ImageView.
     */
    private fun res(v: View?) = shadowOf((v as ImageView).drawable).createdFromResId
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> android.app.Dialog.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Scrolls first because a RecyclerView only has view holders for positions it has laid out; an
     * off-screen row would give null and !! would throw.
     */
    private fun RecyclerView.row(pos: Int): View { scrollToPosition(pos); idle(); return findViewHolderForAdapterPosition(pos)!!.itemView }
    /**
     * For dialogs whose whole view is one EditText: enters the text and confirms.
     */
    private fun type(text: String) { (shadowOf(dialog()).view as EditText).setText(text); ok() }
    /**
     * Creates or overwrites the file in external storage, so a name reused within one test
     * replaces the earlier contents.
     */
    private fun file(name: String, bytes: ByteArray = PNG) =
        File(Environment.getExternalStorageDirectory(), name).apply { writeBytes(bytes) }

    /** In the open new-package dialog [d]: picks [files] through the gallery picker. */
    private fun pick(a: Diary, d: AlertDialog, vararg files: File) {
        // photoadd1 opens a chooser dialog, which then becomes the latest dialog, so galeryselect
        // is looked up there and not in d.
        d.v<View>(R.id.photoadd1).performClick()
        dialog().v<View>(R.id.galeryselect).performClick()
        // nextStartedActivityForResult takes the started intent off the queue, so a second call
        // would return a later start.
        val gallery = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Gallery::class.java.name, gallery.component!!.className)
        // The result carries the chosen paths under "result", in the order the files were passed.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, Intent().putStringArrayListExtra("result", ArrayList(files.map { it.path })))
    }

    /**
     * Opens the add-media dialog, picks files only when some are given, sets the description and
     * confirms, even when no file was picked.
     */
    private fun addPackage(a: Diary, vararg files: File, description: String = "") {
        a.v<View>(R.id.addMedia).performClick()
        val d = dialog()
        // The spread operator passes the vararg array on to pick's vararg.
        if (files.isNotEmpty()) pick(a, d, *files)
        d.v<EditText>(R.id.textbeschreibung).setText(description)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    /** The colour an image view paints in its middle, at the dialog's 56 by 56 size. */
    private fun painted(v: ImageView): Int {
        // Exact 56 by 56 measure and layout give the view its size; without them it has zero size
        // and draws nothing.
        v.measure(View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 56, 56)
        // Pixel (28, 28) is the centre of the 56 by 56 bitmap.
        return Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(28, 28)
    }
    /**
     * A loose check: a colour with red 255, green 152 and blue 0 passes, while white fails because
     * its blue is 255.
     */
    private fun orange(color: Int) = Color.red(color) > 200 && Color.blue(color) < 80

    @Test
    fun informationChangesTemperatureTimesAndWeather() {
        val a = open("P-2024-002")
        val r = Diary.constructionDiaryReport
        // The seekbar and the picker both map by an offset of 30: progress 45 gives 15, picker
        // value 50 gives 20 and progress 70 gives 40.
        a.v<SeekBar>(R.id.temperatur_seekbar).progress = 45
        assertEquals(15, r.temperature)
        a.v<TextView>(R.id.temperatur).performClick()
        (shadowOf(dialog()).view as NumberPicker).value = 50
        ok()
        assertEquals(20, r.temperature)
        assertEquals("20 C°", a.v<TextView>(R.id.temperatur).text.toString())
        a.v<SeekBar>(R.id.temperatur_seekbar).progress = 70
        a.v<TextView>(R.id.temperatur).performClick()
        // Confirming the picker without changing it keeps the 40 that the seekbar set.
        ok()
        assertEquals(40, r.temperature)
        // The date part before '_' is kept so the check below shows that picking a time leaves the
        // day unchanged.
        val day = getStringDateTimeFromUnix(r.startTime).substringBefore('_')
        a.v<TextView>(R.id.info_beginn).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 5); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        a.v<TextView>(R.id.info_ende).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(16, 30); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertEquals("${day}_07:05:00", getStringDateTimeFromUnix(r.startTime))
        // With a ten-character date part, characters 11 to 15 are the hour and minute of
        // date_HH:mm:ss.
        assertEquals("16:30", getStringDateTimeFromUnix(r.endTime).substring(11, 16))
        assertEquals("07:05", a.v<TextView>(R.id.info_beginn).text.toString())
        // wetter3 gives weather 2 and wetter5 gives 4, so weather is the button number minus one.
        a.v<View>(R.id.wetter3).performClick()
        assertEquals(2, r.weather)
        assertEquals(R.drawable.w_cloudy_black, res(a.v(R.id.wetter3)))
        a.v<View>(R.id.wetter5).performClick()
        assertEquals(4, r.weather)
        // Once another weather is chosen, wetter3's icon switches from the black to the blue
        // variant.
        assertEquals(R.drawable.w_cloudy_blue, res(a.v(R.id.wetter3)))
    }

    @Test
    fun projectDiaryOpensOnDocumentationOnly() {
        val a = open("P-2024-001")
        // For P-2024-001 the first three section icons are hidden and the pager starts on page 3,
        // the documentation section.
        listOf(R.id.diary1, R.id.diary2, R.id.diary3).forEach { assertEquals(View.INVISIBLE, a.v<View>(it).visibility) }
        assertEquals(3, a.v<android.support.v4.view.ViewPager>(R.id.pager).currentItem)
        assertEquals(R.drawable.doku1, res(a.v(R.id.diary4)))
    }

    @Test
    fun tradesCountWorkersAndNotesPerAddressAndSearch() {
        val p = project("P-2024-002")
        // Adds a second address linked to the project, so the trades list has two entries when the
        // diary opens.
        Address(3999, 0, "", "Pfeiler Süd", "Steyr", "4400", "Ennsweg 2").apply { save(ctx); Connection(p.refID, refID).save(ctx) }
        val a = open("P-2024-002")
        val rv = a.v<RecyclerView>(R.id.gewerke_recyclerview)
        assertEquals(2, rv.adapter!!.itemCount)
        rv.row(1).performClick() // Widerlager Nord: Polier, Facharbeiter, Hilfsarbeiter, note, equipment
        // Row 3 is the address's second worker kind, and each click on textMedia adds one, giving
        // 2.
        rv.row(3).v<View>(R.id.textMedia).apply { performClick(); performClick() }
        // Row 4, the third worker kind, is set to 4 through the number picker behind its count.
        rv.row(4).v<View>(R.id.gewerkeenumcount).performClick()
        (shadowOf(dialog()).view as NumberPicker).value = 4
        ok()
        rv.row(5).performClick(); type("Schalung Decke")
        rv.row(6).performClick(); type("Kran")
        // Keyed by address label, so each check below applies to one address; if two activities
        // shared a label, associateBy would keep the last.
        val byAddress = Diary.constructionDiaryReport.activities.associateBy { Address.getAddress(ctx, it.AddressID).label }
        byAddress.getValue("Widerlager Nord").apply {
            assertEquals(listOf(0, 2, 4), Workers.map { it.numberOfWorkers })
            assertEquals("Schalung Decke", description)
            assertEquals("Kran", equipment)
        }
        // The other address keeps zero workers and an empty description, so entries do not carry
        // over between addresses.
        byAddress.getValue("Pfeiler Süd").apply { assertEquals(listOf(0, 0, 0), Workers.map { it.numberOfWorkers }); assertEquals("", description) }
        // The trade's row shows the total number of workers for that address: 0 + 2 + 4 = 6.
        assertEquals("6", rv.row(1).v<TextView>(R.id.gewerkecount).text.toString())
        a.v<SearchView>(R.id.searchGewerke).setQuery("wels", true)
        // The submitted query leaves one trade, and it is Widerlager Nord.
        assertEquals(1, rv.adapter!!.itemCount)
        assertTrue(rv.row(0).v<TextView>(R.id.gewerkelabel).text.startsWith("Widerlager Nord"))
    }

    @Test
    fun visitorsAreTickedAndTheLastTakesFreeText() {
        val a = open("P-2024-002")
        val rv = a.v<RecyclerView>(R.id.besucher_recycler)
        // Two clicks on row 0 tick it and untick it again, so only row 1 stays checked.
        rv.row(0).apply { performClick(); performClick() }
        rv.row(1).performClick()
        // Row 3 takes free text: its dialog text is stored as AdditionalVisitors and shown on that
        // row.
        rv.row(3).performClick(); type("Prüfingenieur")
        val r = Diary.constructionDiaryReport
        // The free-text row adds no checked entry, so Architekt is the only ticked visitor.
        assertEquals(listOf("Architekt"), r.visitors.filter { it.checked }.map { it.label })
        assertEquals("Prüfingenieur", r.values.getAsString("AdditionalVisitors"))
        assertEquals("Prüfingenieur", rv.row(3).v<TextView>(R.id.textMedia).text.toString())
        // the checked row's view, reused for an unchecked visitor
        rv.row(1)
        // The row(1) call above scrolls and idles, so a holder for position 1 exists before it is
        // fetched.
        val holder = rv.findViewHolderForAdapterPosition(1) as DiaryVisitorAdapter.ViewHolder
        (rv.adapter as DiaryVisitorAdapter).bindViewHolder(holder, 2)
        val icon = holder.itemView.v<TextView>(R.id.besucherlabel).compoundDrawables[0]
        // compoundDrawables[0] is the label's left drawable.
        assertEquals(R.drawable.unchecked_buttonblue, shadowOf(icon).createdFromResId)
    }

    /** Native graphics: Robolectric's legacy ImageDecoder cannot decode the thumbnails ImageView.setImageURI shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun documentationPackagesFromCameraAndGalleryWithViewAndDelete() {
        val a = open("P-2024-002")
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so that the package manager
        // resolves the capture intent.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Camera" } })
        a.v<View>(R.id.addMedia).performClick()
        val d = dialog()
        d.v<View>(R.id.photoadd1).performClick()
        dialog().v<View>(R.id.cameraselect).performClick()
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The test writes the photo into Diary.photoFile itself, in place of the camera, and then
        // delivers RESULT_OK with no data.
        Diary.photoFile!!.writeBytes(PNG)
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        // setLength creates a 15,400,000-byte file without writing its contents; the toast below
        // shows that it is rejected as too large.
        val big = File(Environment.getExternalStorageDirectory(), "big.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(15_400_000) } }
        val picture = file("a.png")
        val clip = file("clip.mp4")
        // In one pick, the oversized file is dropped with a toast and the other two are added
        // after the camera photo.
        pick(a, d, picture, clip, big)
        assertEquals("Datei ist zu groß!\nMaximal 15MB erlaubt", ShadowToast.getTextOfLatestToast())
        val items = Diary.constructionDiaryReport.mediaPackages[0].items
        // The camera photo comes first, then the picked files in the order they were picked.
        assertEquals(listOf(Diary.photoFile!!.path, picture.path, clip.path), items.map { it.file })
        // The .mp4 clip is typed as video and the other two as images; only the two images are
        // checked for a thumbnail.
        assertEquals(listOf(MediaItem.Type.image, MediaItem.Type.image, MediaItem.Type.video), items.map { it.type })
        items.take(2).forEach { assertTrue(it.thumb!!.exists()) }
        assertNotNull(d.v<ImageView>(R.id.photoadd2).drawable)
        assertTrue(orange(painted(d.v(R.id.photoadd1))))
        // The video mark shows because the package holds a clip.
        assertEquals(View.VISIBLE, d.v<View>(R.id.videoadd1).visibility)
        d.v<EditText>(R.id.textbeschreibung).setText("Bewehrung")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // After confirming, the description is found at index 1, while the items above were read
        // at index 0 while the dialog was open.
        assertEquals("Bewehrung", Diary.constructionDiaryReport.mediaPackages[1].description)
        val rv = a.v<RecyclerView>(R.id.mediapackagerecycler)
        // The list shows one package while mediaPackages holds two entries.
        assertEquals(1, rv.adapter!!.itemCount)
        // The description appears as the row's hint, not as its text.
        assertEquals("Bewehrung", rv.row(0).v<EditText>(R.id.textbeschreibung).hint.toString())
        assertTrue(orange(painted(rv.row(0).v(R.id.photoadd1))))
        // A row click opens a popup menu; the helper calls the menu's click listener directly with
        // the chosen item, then idles.
        fun menu(item: Int) {
            rv.row(0).performClick()
            val pop = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(pop).onMenuItemClickListener.onMenuItemClick(pop.menu.findItem(item)); idle()
        }
        menu(R.id.playmediapackage)
        // The viewer dialog is titled with the package's description.
        assertEquals("Bewehrung", shadowOf(dialog()).title.toString())
        assertNotNull(dialog().v<ImageView>(R.id.image_dialog).drawable)
        // opened again, the pager still holds two photos and the video's thumbnail: the third step right wraps to the first
        menu(R.id.playmediapackage)
        repeat(3) { dialog().v<View>(R.id.dialog_right).performClick() }
        // ImageView keeps the URI from setImageURI in its private mUri field, which is read by
        // reflection to see which file is shown.
        val shown = ImageView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(dialog().v(R.id.image_dialog))
        assertEquals(Uri.fromFile(Diary.photoFile), shown)
        menu(R.id.deletemediapackage)
        assertEquals(1, Diary.constructionDiaryReport.mediaPackages.size)
        // After deleting, mediaPackages keeps one entry and the list shows none, the same offset
        // of one as before.
        assertEquals(0, rv.adapter!!.itemCount)

        // the row that showed a video, reused for a package with one photo
        addPackage(a, file("clip3.mp4"))
        // The newest package is listed first, so the clip package now sits at position 1 and the
        // photo package at position 0.
        addPackage(a, file("b.png"))
        rv.row(1)
        val holder = rv.findViewHolderForAdapterPosition(1) as DiaryPackageViewAdapter.ViewHolder
        assertEquals(View.VISIBLE, holder.video.visibility)
        (rv.adapter as DiaryPackageViewAdapter).bindViewHolder(holder, 0)
        // Rebinding the holder that showed a video to the photo-only package must hide the video
        // mark again.
        assertEquals(View.GONE, holder.video.visibility)
    }

    @Test
    fun eachPackageKeepsItsOwnDescription() {
        val a = open("P-2024-002")
        // Three packages, the middle one without media, so after saving and reloading each
        // description must still belong to its own file.
        addPackage(a, file("clip.mp4"), description = "Bewehrung")
        addPackage(a, description = "ohne Medien")
        addPackage(a, file("clip2.mp4"), description = "Schalung")
        a.v<View>(R.id.buttonsave).performClick()
        val p = project("P-2024-002")
        // Opening with ConstructionDiaryReport.RefID loads the saved report into
        // Diary.constructionDiaryReport.
        val intent = Intent(ctx, Diary::class.java).putExtra("ProjectRefID", p.refID)
            .putExtra("ConstructionDiaryReport.RefID", Diary.constructionDiaryReport.refID)
        Robolectric.buildActivity(Diary::class.java, intent).setup()
        // Packages without items are left out, which drops the media-less package and any other
        // empty entry.
        val stored = Diary.constructionDiaryReport.mediaPackages.filter { it.items.isNotEmpty() }
        // Compared as a set, so order is not checked; single() fails if a package holds more than
        // one file.
        assertEquals(setOf("Bewehrung" to "clip.mp4", "Schalung" to "clip2.mp4"), stored.map { it.description to File(it.items.single().file).name }.toSet())
    }

    @Test
    fun closingSavesTheReportForSyncAndCancelLeavesWithoutSaving() {
        val a = open("P-2024-002")
        // wetter2 gives weather 1, following the same button number minus one rule.
        a.v<View>(R.id.wetter2).performClick()
        // Row 0 expands the first trade and row 2 is its second worker kind, clicked once, giving
        // workers 0, 1, 0.
        a.v<RecyclerView>(R.id.gewerke_recyclerview).apply { row(0).performClick(); row(2).v<View>(R.id.textMedia).performClick() }
        a.v<RecyclerView>(R.id.besucher_recycler).row(0).performClick()
        val clip = file("clip.mp4")
        addPackage(a, clip)
        a.v<EditText>(R.id.besondereText).setText("Kran ausgefallen")
        // After besondereTextOBbtn the field is edited again, and only the later text is saved.
        a.v<View>(R.id.besondereTextOBbtn).performClick()
        a.v<EditText>(R.id.besondereText).setText("Kran ausgefallen, Ersatz bestellt")
        a.v<View>(R.id.informierenSpinner).performClick()
        // Ticks items 0 and 2 of the multi-choice list; the setting stores their ids joined by ",
        // ".
        shadowOf(dialog()).apply { clickOnItem(0); clickOnItem(2) }
        ok()
        // Receivers lives in the settings repository, so it reaches the next diary that is opened.
        assertEquals("5002, 5003", getSettingsRepository(ctx).getValue("Receivers", ""))
        a.v<View>(R.id.buttonsave).performClick()
        assertTrue(a.isFinishing)
        // getDataForSync must hold exactly this one report, and load reads it back from storage.
        val r = ConstructionDiaryReport.load(ctx, ConstructionDiaryReport.getDataForSync(ctx).single())
        assertEquals("Kran ausgefallen, Ersatz bestellt", r.specialIncidents)
        assertEquals(1, r.weather)
        assertEquals(listOf(0, 1, 0), r.activities.single().Workers.map { it.numberOfWorkers })
        assertEquals(listOf("Bauherr"), r.visitors.filter { it.checked }.map { it.label })
        // As in the camera test, the clip package sits at index 1.
        assertEquals(listOf(clip.path), r.mediaPackages[1].items.map { it.file })

        // another diary: the receivers are taken from the setting; cancel warns, then leaves unsaved
        val b = open("P-2024-003")
        // The next diary shows the stored receivers by name, not by id.
        assertEquals("Anna Huber, Josef Maier", b.v<TextView>(R.id.informierenSpinner).text.toString())
        b.v<View>(R.id.buttoncancel).performClick()
        // Cancel first asks for confirmation; after confirming, the activity finishes and the sync
        // queue still holds only the first report.
        ok()
        assertTrue(b.isFinishing)
        assertEquals(1, ConstructionDiaryReport.getDataForSync(ctx).size)
    }

    @Test
    fun sectionIconsShowCompletionAndBackWarnsFirst() {
        val a = open("P-2024-002")
        fun icon(id: Int) = res(a.v(id))
        // Each section icon has a plain and a done drawable; for example info1 becomes info3 once
        // a weather is chosen.
        assertEquals(R.drawable.info1, icon(R.id.diary1))
        a.v<View>(R.id.wetter1).performClick()
        assertEquals(R.drawable.info3, icon(R.id.diary1))
        a.v<RecyclerView>(R.id.gewerke_recyclerview).apply { row(0).performClick(); row(1).v<View>(R.id.textMedia).performClick() }
        assertEquals(R.drawable.gewerke3, icon(R.id.diary2))
        a.v<View>(R.id.diary3).performClick()
        // Opening the visitors section leaves besucher1 in place until a visitor is ticked.
        assertEquals(R.drawable.besucher1, icon(R.id.diary3))
        a.v<RecyclerView>(R.id.besucher_recycler).row(2).performClick()
        assertEquals(R.drawable.besucher3, icon(R.id.diary3))
        assertEquals(R.drawable.abschluss, icon(R.id.diary5))
        addPackage(a, file("clip.mp4"))
        assertEquals(R.drawable.doku3, icon(R.id.diary4))
        // diary5 changes to abschluss3 only after a package is added, with the other sections
        // already done.
        assertEquals(R.drawable.abschluss3, icon(R.id.diary5))
        a.onBackPressed()
        assertEquals("Warnung", shadowOf(dialog()).title.toString())
        // Back first shows the Warnung dialog; its negative button keeps the diary open and its
        // positive button finishes it.
        ok(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        ok()
        assertTrue(a.isFinishing)
    }
}
