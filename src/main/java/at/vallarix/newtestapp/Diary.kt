/*
 * Runs the construction-diary screen: a ViewPager whose pages change only through five image
 * buttons, with a ConstructionDiaryReport held in the companion so the pages and the icon logic
 * share it. onCreate builds the diary and thumbnail folders, picks the starting page, loads or
 * creates the report and asks for missing storage and camera permissions.
 * onRequestPermissionsResult writes the answers back into the shared flags. onStart wires the
 * buttons; each click moves the pager, swaps icons and calls checkIconStatus, which upgrades icons
 * from the report's content. Back leaves directly only when saved is set; otherwise it asks for
 * confirmation first.
 */
package at.vallarix.newtestapp

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.ConstructionDiary
import at.vallarix.newtestapp.Classes.ConstructionDiaryReport
import at.vallarix.newtestapp.Classes.DiaryPagerAdapter
import at.vallarix.newtestapp.Classes.MediaPackage
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.Utils.getStringDateFromUnix
import at.vallarix.newtestapp.Classes.Utils.negativeButton
import at.vallarix.newtestapp.Classes.Utils.positiveButton

import java.io.File
import java.util.Timer

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.diary.*

class Diary : AppCompatActivity() {
    // Maps each section button to its pager page index, 0 through 4. The click handlers in onStart
    // use these values instead of raw numbers.
    object diaryoption
    {
        fun information(): Int = 0
        fun gewerke(): Int = 1
        fun besucher(): Int=2
        fun dokumentation(): Int =3
        fun abschluss(): Int = 4
    }
    // Companion state is shared by every Diary instance and can be read elsewhere as Diary.x.
    // checkIconStatus reads Diary.actual, and the report must be assigned in onCreate before any
    // icon check runs.
    companion object {
        /**
         * Here only onBackPressed reads this. It lets back finish without the dialog, and it is
         * cleared on use so the next diary starts unsaved.
         */
        var saved = false
        var CAMERAPERMISSION = false
        var MEMORYPERMISSION = false
        var READPERMISSION= false
        var AUDIOPERMISSOIN= false
        val CAMERAREQUEST = 1000
        val REQUEST_VIDEO = 1001
        val IMAGE_PICK_CODE = 731
        lateinit var recorder: MediaRecorder
        var player = MediaPlayer()
        var timer = Timer()
        var archive: File?=null
        var recpath: File?=null
        var photoPath: File?=null
        var photoFile: File?=null
        lateinit var diaryPath: File
        lateinit var thummbNailPath: File
        /**
         * A 1-based section index that matches diaryButtonList and imagearray in onStart, so 1 is
         * diary1 and 5 is diary5. It stays one above the 0-based pager page.
         */
        var actual = 1
        lateinit var constructionDiaryReport : ConstructionDiaryReport
        var address = listOf<Address>()
        var mediaPackexist : Boolean= false
        lateinit var mediapack : MediaPackage
    }
    // The 0-based pager page. With notNull, reading it before onCreate assigns it throws. onPause
    // and the click handlers keep it in step with the pager so onStart can restore it.
    var pagerposition by Delegates.notNull<Int>()
    val adapter = DiaryPagerAdapter(supportFragmentManager)
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.diary)
        diary1.setImageResource(R.drawable.info1)

        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        pagerposition=0

        pager.adapter = adapter
        // ViewPager keeps this many pages alive on each side of the current one, so jumping
        // between pages 0 to 4 does not rebuild any of them.
        pager.offscreenPageLimit=5

        Session.projectRefID = intent.extras.getLong("ProjectRefID")
        var ProjectNumber = intent.extras.getString("number")?:""
        // Example: number "A12" gives <external storage>/solit/A12/<date string of
        // project_overview.date>. A missing number leaves an empty segment, as in solit//<date>.
        val path = Environment.getExternalStorageDirectory().path +"/solit/"+ProjectNumber+"/"+getStringDateFromUnix(project_overview.date)

        diaryPath = File(path)
        // mkdirs creates missing parents and returns false if the folder already exists. The
        // result is not checked, so reopening a diary for the same date reuses its folder.
        diaryPath.mkdirs()

        thummbNailPath = File(Environment.getExternalStorageDirectory().path +"/solit/"+ProjectNumber+"/"+getStringDateFromUnix(project_overview.date)+"/Thumb")
        thummbNailPath.mkdirs()

        // check if project is Project or construction

        if(ConstructionDiary.actAsProject(this,Session.projectRefID)) {
            // hide first working section
            diary1.visibility = View.INVISIBLE
            diary2.visibility = View.INVISIBLE
            diary3.visibility = View.INVISIBLE
            var label = findViewById<TextView>(R.id.textView)
            label.text = "Projekt Tagebuch"
            diary4.setImageResource(R.drawable.doku1)
            // Project diaries start on the documentation page (page 3, section 4), matching the
            // diary4 icon set above. onStart later derives actual from this pagerposition again.
            pagerposition = 3
            actual = 4
        }



            // getLong returns 0 when the extra is absent, so 0 means a new report for the current
            // project. A loaded report is re-bound to the session's project.
            val report = intent.extras.getLong("ConstructionDiaryReport.RefID")
            if (report != 0L) {
                constructionDiaryReport = ConstructionDiaryReport.load(this, report)
                constructionDiaryReport.ProjectRefID = Session.projectRefID
            } else {
                constructionDiaryReport = ConstructionDiaryReport(this, Session.projectRefID)
            }
        // Runtime permission checks apply from API 23 on. Below that, permissions are granted at
        // install, so the else branch sets all four flags, audio included, without asking.
        if (Build.VERSION.SDK_INT >= 23) {

            // Each granted permission sets its shared flag. Only the ones still missing are
            // collected and requested together under request code 1, which
            // onRequestPermissionsResult matches.
            if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            {
                MEMORYPERMISSION = true
            }
            if(this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            {
                READPERMISSION = true
            }
            if(this.checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED)
            {
                CAMERAPERMISSION = true
            }
            val permissionarray = mutableListOf<String>()

            if(!MEMORYPERMISSION )
            {
                permissionarray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

            }
            if(!READPERMISSION)
            {
                permissionarray.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if(!CAMERAPERMISSION)
            {
                permissionarray.add(Manifest.permission.CAMERA)
            }
            if(permissionarray.isNotEmpty())
            {
                requestPermissions(permissionarray.toTypedArray(),1)
            }
        }
        else
        {
            // permission grandet
            CAMERAPERMISSION = true
            MEMORYPERMISSION = true
            READPERMISSION = true
            AUDIOPERMISSOIN =true
        }

    }
    // Walks permissions and grantResults in parallel for request code 1 and overwrites each
    // matching flag with its grant result. An empty result array leaves every flag as it was.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode==1)
        {
            for (i in grantResults.indices)
            {
                if(permissions[i]==Manifest.permission.CAMERA)
                {
                    CAMERAPERMISSION = grantResults[i] == PackageManager.PERMISSION_GRANTED
                }
                if(permissions[i] ==Manifest.permission.WRITE_EXTERNAL_STORAGE)
                {
                    MEMORYPERMISSION = grantResults[i] == PackageManager.PERMISSION_GRANTED
                }
                if(permissions[i] ==Manifest.permission.READ_EXTERNAL_STORAGE)
                {
                    READPERMISSION = grantResults[i] == PackageManager.PERMISSION_GRANTED
                }
                if(permissions[i] ==Manifest.permission.RECORD_AUDIO)
                {
                    AUDIOPERMISSOIN = grantResults[i] == PackageManager.PERMISSION_GRANTED
                }

            }
        }

    }
    override fun onStart() {
        super.onStart()

        // hier werden setParameter im diary setzen
        val usernamelabel = findViewById<TextView>(R.id.DiaryProjektLabel)
        // Both labels are re-read from the intent on every start; a missing extra shows empty
        // text.
        usernamelabel.text = intent.extras.getString("label")?: ""
        val usernumberlabel = findViewById<TextView>(R.id.DiaryProjectNumber)
        usernumberlabel.text = intent.extras.getString("number")?: ""
        // Aktuelle Page wird gesetzt
        pager.setCurrentItem(pagerposition,false)
        //Disable Swipe
        pager.setOnTouchListener({ _, _ -> true })


        // Index 0 repeats diary1 so that indices 1 to 5 line up with actual. imagearray is padded
        // the same way.
        val diaryButtonList : Array<ImageView> = arrayOf(diary1,diary1,diary2,diary3,diary4,diary5)

        // In each icon row, indices 0 and 1 hold the plain icon, 2 the "1" variant that a click
        // puts on the chosen button, and 3 and 4 the "2" and "3" variants. checkIconStatus sets
        // the "3" variant directly for completed sections.
        val diaryinfo = arrayOf(R.drawable.info,R.drawable.info,R.drawable.info1,R.drawable.info2,R.drawable.info3)
        val diaryGewerke = arrayOf(R.drawable.gewerke,R.drawable.gewerke,R.drawable.gewerke1,R.drawable.gewerke2,R.drawable.gewerke3)
        val diaryBesucher = arrayOf(R.drawable.besucher,R.drawable.besucher,R.drawable.besucher1,R.drawable.besucher2,R.drawable.besucher3)
        val diaryDoku = arrayOf(R.drawable.doku,R.drawable.doku,R.drawable.doku1,R.drawable.doku2,R.drawable.doku3)
        val diaryAbschluss = arrayOf(R.drawable.abschluss,R.drawable.abschluss,R.drawable.abschluss1,R.drawable.abschluss2,R.drawable.abschluss3)
        val imagearray : Array<Array<Int>> = arrayOf(diaryinfo,diaryinfo,diaryGewerke,diaryBesucher,diaryDoku,diaryAbschluss)

        // `actual` follows the restored `pagerposition`, the page the pager is set to above: 1 on a
        // diary's first start, 4 in a project diary.
        actual = pagerposition + 1



        // Every button handler follows one order: move the pager, reset the previously active
        // button (indexed by the old actual) to its plain icon, mark this button, then set actual
        // and rerun checkIconStatus. Its visitor branch reads Diary.actual, so the check after the
        // assignment is the one that sees the new section. Example: moving from 3 to 1 resets
        // diary3 to besucher and marks diary1 with info1, which becomes info3 once weather is set.
        diary1.setOnClickListener{

            pager.setCurrentItem(diaryoption.information(),false)
            diaryButtonList[actual].setImageResource(imagearray[actual][1])
            diary1.setImageResource(imagearray[1][2])
            checkIconStatus()
            actual = 1
            checkIconStatus()
            // Kept here so that a later onStart reopens this page.
            pagerposition = pager.currentItem
        }
        // Position1
        diary2.setOnClickListener{

            pager.setCurrentItem(diaryoption.gewerke(),false)
            diaryButtonList[actual].setImageResource(imagearray[actual][1])
            diary2.setImageResource(imagearray[2][2])
            checkIconStatus()
            actual = 2
            checkIconStatus()
            pagerposition = pager.currentItem
        }

        //Position2
        diary3.setOnClickListener{

            // Because actual is 3 for the second check, an unchecked visitor can leave diary3 on
            // besucher1 instead of the besucher3 set here.
            pager.setCurrentItem(diaryoption.besucher(),false)
            diaryButtonList[actual].setImageResource(imagearray[actual][1])
            diary3.setImageResource(imagearray[3][2])
            checkIconStatus()
            actual =3
            checkIconStatus()
            pagerposition = pager.currentItem
        }
        //Position3
        diary4.setOnClickListener{

            pager.setCurrentItem(diaryoption.dokumentation(),false)
            diaryButtonList[actual].setImageResource(imagearray[actual][1])
            diary4.setImageResource(imagearray[4][2])
            checkIconStatus()
            actual = 4
            checkIconStatus()
            pagerposition = pager.currentItem
        }
        //Position4
        diary5.setOnClickListener{

            // Section 5 has no completion rule of its own. Its icon becomes abschluss3 only when
            // checkIconStatus finds the other four sections complete.
            pager.setCurrentItem(diaryoption.abschluss(),false)
            diaryButtonList[actual].setImageResource(imagearray[actual][1])
            diary5.setImageResource(imagearray[5][2])
            checkIconStatus()
            actual = 5
            checkIconStatus()
            pagerposition = pager.currentItem
        }
    }
    override fun onPause() {
        super.onPause()
        // Saved here so that onStart, which runs again when the activity returns, reopens the same
        // page and derives actual from it.
        pagerposition = pager.currentItem

    }
    override fun onBackPressed() {
        //Navigation BFehl
        if(saved) // Wenn alles gespeichert wurde Activity beenden
        {
            // Cleared so that the flag, shared through the companion, does not carry over to the
            // next diary opened.
            saved = false
            super.onBackPressed()
        }
        else
        {

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Warnung")
            builder.setIcon(R.drawable.warning_red)
            var message= TextView(this)

            message.text = "Ihre Daten gehen verloren.\nWollen sie zur Übersicht\nzurückkehren?"
            message.setPadding(20,10,10,20)
            message.gravity = Gravity.LEFT
            message.textSize = 16f
            builder.setView(message)
            builder.positiveButton {
                // super here is the superclass's onBackPressed, so confirming closes the activity
                // without passing through this check again.
                super.onBackPressed()
            }
            builder.negativeButton { which ->
                println(which)
            }

            val alertDialog: AlertDialog = builder.create()

            alertDialog.show()
            // The dialog's buttons exist only after show(), so the colour is set afterwards.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)

        }

    }

    // Upgrades section icons from the report's content and never resets one. Each section is
    // complete by its own rule, and section 5 only when the other four are. Running it twice
    // changes nothing except the visitor icon, which depends on Diary.actual.
    fun checkIconStatus()
    {
        var gewerkeComplete = false
        // A weather value of -1 counts as not entered; any other value, 0 included, completes the
        // information section.
        if(((constructionDiaryReport.weather!=-1)))
        {
            diary1.setImageResource(R.drawable.info3)
        }

        // Gewerke is complete once any activity has a worker entry with a positive count or a
        // non-empty description. Example: one activity with 0 workers and description "x" is
        // enough.
        for(activitys in constructionDiaryReport.activities)
        {
            for(worker in activitys.Workers)
            {
                if(worker.numberOfWorkers>0)
                {
                    gewerkeComplete =true
                }
            }
            if(activitys.description.length>0)
            {
                gewerkeComplete=true
            }

        }

        if(gewerkeComplete)
        {
            diary2.setImageResource(R.drawable.gewerke3)
        }

        var besucherComplete = false
        // The last visitor in the list decides this interim icon. While section 3 is active, an
        // unchecked visitor gives besucher1 if the last label contains "sonstige..." in any case;
        // otherwise it gives besucher. last() is only reached inside the loop, so an empty list
        // never calls it.
        for (visitor in constructionDiaryReport.visitors)
        {
            if(!visitor.checked&&(Diary.actual==3))
            {
                if(constructionDiaryReport.visitors.last().label.contains("sonstige...",true))
                {
                    diary3.setImageResource(R.drawable.besucher1)
                    continue
                }
            }
            diary3.setImageResource(R.drawable.besucher)
        }
        // Complete when any visitor is checked or the last label lacks "sonstige...". An empty
        // visitor list leaves `besucherComplete` false.
        for (visitor in constructionDiaryReport.visitors)
        {
            if(visitor.checked||(!constructionDiaryReport.visitors.last().label.contains("sonstige...",true)))
            {
                diary3.setImageResource(R.drawable.besucher3)
                besucherComplete=true
            }
        }

        var dokuComplete = false
        // Only the package at index 1 counts. Example: [p0, p1 with 2 items] completes
        // documentation, while items in p0 alone do not.
        if((constructionDiaryReport.mediaPackages.size>1))
        {
            if((constructionDiaryReport.mediaPackages[1].items.size>0))
            {
                diary4.setImageResource(R.drawable.doku3)
                dokuComplete = true
            }
        }
        // Example: weather 2, one activity with 3 workers, a checked visitor and two items in
        // package 1 yield abschluss3. If any one is missing, diary5 keeps its current icon.
        if(constructionDiaryReport.weather != -1 && gewerkeComplete && besucherComplete && dokuComplete)
        {
            diary5.setImageResource(R.drawable.abschluss3)
        }
    }
}
