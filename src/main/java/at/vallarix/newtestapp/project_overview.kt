/*
 * Shows the signed-in user's projects for one selected day in a list, with a side drawer offering
 * sign-off and an about dialog. All setup runs in onStart: it fills the drawer header, attaches
 * the listeners and builds the list adapter from Project.getSortedProjects plus the diary
 * reference IDs for the selected day. The companion fields date, threadrunning and
 * syncthreadrunning are shared by every instance and every callback. While threadrunning is true,
 * sign-off, refresh and the date picker do nothing. Once the setting firstTimegetObjects holds a
 * value, later starts upload unsynced diary reports and request changed objects in a userThread
 * instead of repeating the first download.
 */
package at.vallarix.newtestapp

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.MainAdapter
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.User
import at.vallarix.newtestapp.Classes.actions
import at.vallarix.newtestapp.Classes.userThread
import at.vallarix.newtestapp.Classes.ConstructionDiaryReport
import at.vallarix.newtestapp.Classes.ConststuctionDiaryReportParse
import at.vallarix.newtestapp.Classes.Utils.addUnixDay
import at.vallarix.newtestapp.Classes.Utils.subUnixDay
import at.vallarix.newtestapp.Classes.Utils.getUnixFromString
import at.vallarix.newtestapp.Classes.Utils.getStringDateTime
import at.vallarix.newtestapp.Classes.Utils.getStringDateFromUnix
import at.vallarix.newtestapp.Classes.Utils.getfformatedDatewithDayName
import at.vallarix.newtestapp.Classes.Utils.getyear
import at.vallarix.newtestapp.Classes.Utils.getmonth
import at.vallarix.newtestapp.Classes.Utils.getday
import at.vallarix.newtestapp.Classes.Utils.coolToast

import java.io.File

class project_overview : AppCompatActivity() {
    companion object{
        /**
         * Set true just before the first object download and polled by the waiting userThread.
         * While it is true, sign-off, pull-to-refresh and the date picker are skipped.
         */
        var threadrunning=false
        /**
         * Stops a second upload thread from starting when onStart runs again before the previous
         * sync has finished. The sync block clears it at its end.
         */
        var syncthreadrunning=false
        /**
         * The selected day, as a value from the Utils Unix helpers. Because it lives in the
         * companion, the chosen day is kept across onStart calls and new instances for as long as
         * the process lives.
         */
        var date=getUnixFromString(getStringDateTime())
    }
    /**
     * The project list given to every MainAdapter built here. The date arrows reuse it as it is,
     * while the picker, refresh and the first-download path reload it.
     */
    var projects= listOf<Project>()
    lateinit var stordata: SharedPreferences
    /**
     * Assigned only in the first-download branch, so only that branch's callback reads it.
     */
    lateinit var qubeAnimation:AnimationDrawable
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.project_view)
        val loadingView =findViewById<ImageView>(R.id.loadqb)
        // The loading overlay starts hidden. onStart shows it only when no first object download
        // has been recorded.
        loadingView.visibility = View.INVISIBLE
    }
    override fun onStart() {
        super.onStart()
        // The private preferences file that holds the intro flag read further down in this method.
        stordata = getSharedPreferences("handyCubesSE", MODE_PRIVATE)
        // Keeps the screen on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        val headerThread= userThread(false,name = Session.user,block = {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerView = navigationView.getHeaderView(0)
        if(User.getImagePath(this).length>0) {
            // Decodes the image at the stored path and shows it as a circle in the drawer header.
            val bitmap = BitmapFactory.decodeFile(User.getImagePath(this))
            val roundedDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
            roundedDrawable.isCircular = true
            headerView.findViewById<ImageView>(R.id.navigationheaderimage).setImageDrawable(roundedDrawable)
        }
        else{
            // Clears any earlier image and background first, because onStart fills the header
            // again on each start.
            headerView.findViewById<ImageView>(R.id.navigationheaderimage).setBackgroundResource(0);
            headerView.findViewById<ImageView>(R.id.navigationheaderimage).setImageResource(0);

            headerView.findViewById<ImageView>(R.id.navigationheaderimage).setBackgroundResource(R.drawable.circle_gray);
            var forename=""
            // A name split by exactly one space or one dot gives the first letter of each part, so
            // "ab cd" becomes "ac" and "x.yz" becomes "xy". Any other name gives its first letter
            // plus its second letter if it is two letters long, otherwise a space, so "abc"
            // becomes "a ".
            if(Session.user.split(" ").size==2)
                forename=""+Session.user.split(" ")[0].first()+Session.user.split(" ")[1].first()//get first letter of 2 String
            else if(Session.user.split(".").size==2)
                forename=""+Session.user.split(".")[0].first()+Session.user.split(".")[1].first()
            else{
                forename=""+Session.user.first()+(if(Session.user.length==2)Session.user.get(1) else " ")
            }
            // Keeps the text exactly two characters long, matching the end index 2 passed to
            // StaticLayout below.
            if(forename.length!=2)
                forename="  "
            // A transparent 100 by 100 pixel bitmap; the initials are drawn onto it and it
            // replaces the missing photo.
            val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            val textPaint = TextPaint()
            textPaint.setAntiAlias(true)
            textPaint.textSize = 30f


            // Add some text
            val txt = forename.toUpperCase()
            // Lays out characters 0 to 2 of the uppercased initials at 30 px text size, wrapping
            // at 50 px width. translate(26, 30) then moves the drawing origin so the text lands
            // inside the 100 px square.
            val staticLayout = StaticLayout.Builder.obtain(txt, 0, 2,textPaint, 50).build()
            canvas.translate(26f,30f)
            staticLayout.draw(canvas)
            headerView.findViewById<ImageView>(R.id.navigationheaderimage).setImageBitmap(bitmap);

        }
        headerView.findViewById<TextView>(R.id.navigationviewUser).setText(Session.user)
        if(User.getCompany(this).length>0){
            headerView.findViewById<TextView>(R.id.navigationviewCompany).setText(User.getCompany(this))
        }
        else{
            // The empty string clears a company name left over from an earlier start.
            headerView.findViewById<TextView>(R.id.navigationviewCompany).setText("")
        }
            })
        // headerThread runs here, on the main thread, the only one that may change the header's
        // views once they are shown; so the drawer header is filled before the menu listener and
        // the project list are set up.
        headerThread.run()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)

        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_signoff -> {
                        if(!threadrunning) {
                            // Stores the current user as lastDatabaseName, then finishes this
                            // screen and opens MainActivity with stayLogged set to false.
                            Session.lastDatabaseName = Session.user
                            finish()
                            val intent = Intent(this@project_overview, MainActivity::class.java)
                            intent.putExtra("stayLogged", false)
                            startActivity(intent)
                        }
                    }
                    R.id.action_about -> {
                        // Closes the drawer before showing the about dialog on top.
                        val sideMenu = findViewById<DrawerLayout>(R.id.sideMenu)
                        val navView = findViewById<NavigationView>(R.id.nav_view)
                        sideMenu.closeDrawer(navView)
                        val aboutBuilder = AlertDialog.Builder(this@project_overview)
                        aboutBuilder.setView(R.layout.about_dialog)
                        val aboutDialog = aboutBuilder.create()
                        aboutDialog.show()
                        aboutDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setBackgroundColor(Color.rgb(0, 157, 220))
                        aboutDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(Color.WHITE)
                        val versionText = aboutDialog.findViewById<TextView>(R.id.about_version)
                        versionText.text = "Version 1.03"
                        val okButton = aboutDialog.findViewById<Button>(R.id.dialog_ok)
                        okButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                aboutDialog.dismiss()
                            }
                        })
                        val videoButton = aboutDialog.findViewById<Button>(R.id.infoVideo)
                        videoButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // ACTION_VIEW opens the link in whichever app handles it, with the
                                // new_window extra passed along in the bundle.
                                var videoUrl = Uri.parse("https://youtu.be/zasOaqf9y_Q")
                                var intent =   Intent(Intent.ACTION_VIEW, videoUrl)
                                var bundle =Bundle()
                                bundle.putBoolean("new_window", true)
                                intent.putExtras(bundle)
                                startActivity(intent)
                            }
                        })
                    }
                }
                // Returns true for every item, so NavigationView shows any tapped item as
                // selected.
                return true
            }
        })
        // Loads the projects sorted for the selected date before the list is built. The
        // first-download branch below may reload them.
        projects= Project.getSortedProjects(this, date)

        val projectView=findViewById<RecyclerView>(R.id.view)
        projectView.setBackgroundColor(Color.WHITE)
        projectView.layoutManager = LinearLayoutManager(this)
        // MainAdapter receives the projects and the diary reference IDs found for the selected
        // day's date string. Every date change below builds a new adapter in the same way.
        projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this, getStringDateFromUnix(date),projects),this)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        swipeRefreshLayout.setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // While the first download is pending, a refresh only stops the spinner.
                        if(!threadrunning) {
                            val reloadThread= userThread(true,name = Session.user,block = {
                                projects= Project.getSortedProjects(this@project_overview,date)
                            })
                            // Waits for the reload block to finish, so the new adapter is built
                            // from the reloaded projects.
                            reloadThread.join()
                                projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this@project_overview, getStringDateFromUnix(date),projects),this@project_overview)
                            swipeRefreshLayout.setRefreshing(false)
                        }
                        // Also stops the spinner on the skipped path.
                        swipeRefreshLayout.setRefreshing(false)
                    }
                }
        )

        findViewById<ImageView>(R.id.datebuttonleft).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Moves one day back. Only the diary IDs are fetched again for the new day; the
                // project list stays as it was last loaded.
                date=subUnixDay(date)
                findViewById<TextView>(R.id.button_project_date).setText (getfformatedDatewithDayName(getStringDateFromUnix(date)))
                projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this@project_overview, getStringDateFromUnix(date),projects),this@project_overview)
            }
        })
        findViewById<ImageView>(R.id.datebuttonright).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Same as the left arrow, but one day forward through addUnixDay.
                date=addUnixDay(date)
                findViewById<TextView>(R.id.button_project_date).setText (getfformatedDatewithDayName(getStringDateFromUnix(date)))
                projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this@project_overview, getStringDateFromUnix(date),projects),this@project_overview)
            }
        })
        // Shows the selected day with its day name before any button is pressed.
        findViewById<TextView>(R.id.button_project_date).setText (getfformatedDatewithDayName(getStringDateFromUnix(date)))
        findViewById<TextView>(R.id.button_project_date).setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View) {
                if(!threadrunning) {
                    // The picker opens on the day given by getyear, getmonth and getday. One is
                    // subtracted from the month because DatePickerDialog counts months from zero.
                    val dialog = DatePickerDialog(this@project_overview,
                            AlertDialog.THEME_HOLO_LIGHT,
                            object : DatePickerDialog.OnDateSetListener {
                                override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                                    // The picker's month is zero-based, so month index 2 on day 5
                                    // of year Y gives "Y-3-5".
                                    findViewById<TextView>(R.id.button_project_date).setText(getfformatedDatewithDayName("$year-${month + 1}-$dayOfMonth"))
                                    // Appending 12:00:00 places the stored value at midday of the
                                    // chosen day.
                                    date = getUnixFromString("$year-${month + 1}-${dayOfMonth}_12:00:00")
                                    // Unlike the arrows, picking a date also re-sorts the projects
                                    // for the new day.
                                    projects = Project.getSortedProjects(this@project_overview, date)
                                    projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this@project_overview, getStringDateFromUnix(date),projects),this@project_overview)
                                }
                            }, Integer.parseInt(getyear()), Integer.parseInt(getmonth()) - 1, Integer.parseInt(getday()))
                    dialog.show()
                }
            }
        })

        // The intro flag defaults to true, so this block runs until the flag has been written
        // once.
        if (stordata.getBoolean("intro", true)) {
            val sideMenu = findViewById<DrawerLayout>(R.id.sideMenu)
            val navView = findViewById<NavigationView>(R.id.nav_view)
            sideMenu.openDrawer(navView)
            val mBuilder = AlertDialog.Builder(this)
            mBuilder.setView(R.layout.info)
            val mDialog = mBuilder.create()
            mDialog.show()
            // Stretches the info dialog to full screen with a transparent background over the
            // opened drawer.
            mDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent);

            val infoText = mDialog.findViewById<TextView>(R.id.infotextmenu)
            // Tapping the info text dismisses the dialog and closes the drawer together.
            infoText.setOnClickListener {
                mDialog.dismiss()
                val sideMenu = findViewById<DrawerLayout>(R.id.sideMenu)
                val navView = findViewById<NavigationView>(R.id.nav_view)
                sideMenu.closeDrawer(navView)
            }

            // commit writes the flag synchronously, so the intro is not shown again on later
            // starts.
            val edit: SharedPreferences.Editor = stordata.edit()
            edit.putBoolean("intro", false)
            edit.commit()
        }
        // An empty value means no first object download has been recorded, which selects the
        // loading branch below.
        if(getSettingsRepository(this).getValue("firstTimegetObjects", "").length>0) {
            if(!syncthreadrunning) {
                // Set before the thread starts, so a quick repeat of onStart sees the guard
                // immediately.
                syncthreadrunning = true
                // The block collects the unsynced report IDs, and runOnUiThread hands each toast
                // to the main thread.
                userThread(true,name = Session.user,block = {
                    val unSyncedIDs = ConstructionDiaryReport.getDataForSync(this)
                    if (!unSyncedIDs.isEmpty())
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                coolToast("Daten werden hochgeladen.", projectView)
                            }
                        })
                    for (currentID in unSyncedIDs) {
                        // Each report is loaded, written to a JSON file and posted. Only a
                        // successful post marks it synced and deletes the file, so a failed post
                        // leaves the report for the next sync.
                        val currentReport= ConstructionDiaryReport.load(this, currentID.toLong())
                        val filePath = ConststuctionDiaryReportParse().toJson(this, currentReport)
                        if (Khttp.post(this,filePath)) {
                            currentReport.setSyncFinished(this)
                            if (File(filePath).exists()) {// delete temp file
                                File(filePath).delete()
                            }
                        }
                    }

                    if (!unSyncedIDs.isEmpty())
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                // This toast appears only when there was something to upload.
                                // Afterwards the constructionDiary_getObjectsModifiedSince action
                                // is requested and syncthreadrunning is cleared.
                                coolToast("Alle Daten wurden hochgeladen.", projectView)
                            }
                        })
                    Khttp.get(this, actions.constructionDiary_getObjectsModifiedSince(), "")
                    syncthreadrunning=false
                })
            }
        }
        else{
            val loadingView =findViewById<ImageView>(R.id.loadqb)
            // The cube animation plays on the loading overlay while the first download is pending.
            loadingView.visibility = View.VISIBLE
            val cubeView =findViewById<ImageView>(R.id.qube_view)
            cubeView.setBackgroundResource(R.drawable.qbanimation)
            qubeAnimation = cubeView.getBackground() as AnimationDrawable
            qubeAnimation.start();
            // Set before the download call, so the drawer, refresh and picker handlers stay idle
            // until it is cleared.
            threadrunning=true
            // Called directly from onStart, before the waiting thread starts.
            Khttp.get(this, actions.constructionDiary_getObjectsModifiedSince(), "")
            projects=Project.getSortedProjects(this,date)
            // Polls threadrunning once a second. Nothing in this method clears it, so the wait
            // ends only when the download side sets it false.
            userThread(true,name = Session.user,block = {
                // wait until the object download has finished
                while(threadrunning){
                    Thread.sleep(1000)
                }
                runOnUiThread(object : Runnable{
                    override fun run(){
                        // Back on the main thread, hides the loading views and rebuilds the list
                        // from freshly loaded projects. The block then fetches the users and saves
                        // firstTimegetObjects as true, so later starts take the sync branch.
                        qubeAnimation.stop()
                        val loadingView =findViewById<ImageView>(R.id.loadqb)
                loadingView.visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.qube_view).visibility = View.INVISIBLE
                        projects=Project.getSortedProjects(this@project_overview,date)
                projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this@project_overview, getStringDateFromUnix(date),projects),this@project_overview)
                    }
                })
                    Khttp.getusers(this)
                    getSettingsRepository(this).save(Settings("firstTimegetObjects","true"))
            })
        }
        // Runs on both paths. On the first-download path it shows the projects loaded so far until
        // the waiting thread replaces the adapter.
        projectView.adapter = MainAdapter(projects,Project.getAllConstructionDiaryRefIDsFromDate(this, getStringDateFromUnix(date),projects),this)
    }

    /**
     * The empty body means the back key never closes this screen.
     */
    override fun onBackPressed() {
    }
}
