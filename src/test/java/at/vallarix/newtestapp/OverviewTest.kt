/*
 * Robolectric tests for the project overview, built on a base class that resets app state, sets
 * project_overview.date to today, starts a WebService and logs in before each test. openOverview
 * starts the activity with the USER extra and polls the main looper until the sync thread has
 * stopped and firstTimegetObjects is "true". saveReport moves project_overview.date for a moment
 * so that a report lands on a given day, then sets it back to today. rows lays the list out at a
 * fixed size and reads the first label line of each visible row, marking rows with white text with
 * "*" as highlighted.
 */
package at.vallarix.newtestapp

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.graphics.drawable.RoundedBitmapDrawable
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.ConstructionDiaryReport
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.Utils.getStringDateFromUnix
import at.vallarix.newtestapp.Classes.Utils.getStringDateTime
import at.vallarix.newtestapp.Classes.Utils.getUnixFromString
import at.vallarix.newtestapp.Classes.Utils.hashpwd
import at.vallarix.newtestapp.Classes.Utils.urlCompleter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import webservice.WebService

/** Logged in as "bauleiter" against the stand-in service; helpers that open the overview as the app does. */
abstract class OverviewBase {
    lateinit var service: WebService

    @Before fun setUp() {
        resetAppState()
        // date is held on project_overview itself rather than per activity, so it is reset before
        // any overview opens.
        project_overview.date = today
        service = startService()
        logIn()
    }

    @After fun tearDown() = service.stop()

    val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Today as a unix time, taken through its string form.
     */
    val today = getUnixFromString(getStringDateTime())

    /** Logs in as MainActivity.login does: URL setting, the user's session, Khttp.login. */
    fun logIn() {
        Session.user = "bauleiter"
        getSettingsRepository(ctx).save(Settings("url", urlCompleter(service.url())))
        // Comparing with true also fails when the Success key is missing.
        assertEquals(true, Khttp.login(ctx, "bauleiter", hashpwd("geheim"))["Success"])
    }

    fun waitUntil(done: () -> Boolean) {
        // Deadline of 20 seconds for the polling loop below.
        val end = System.currentTimeMillis() + 20000
        // Each round runs posted main-thread work and sleeps so that background threads can
        // progress; the final idle drains work posted after done() became true.
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the overview with MainActivity's intent; waits for the first start's download and the later start's upload. */
    fun openOverview() = startOverview().also { waitForSync() }

    fun waitForSync() =
        waitUntil { !project_overview.syncthreadrunning && getSettingsRepository(ctx).getValue("firstTimegetObjects", "") == "true" }

    fun startOverview(): project_overview =
        Robolectric.buildActivity(project_overview::class.java, Intent().putExtra("USER", Session.user)).setup().get()

    /** A report for the project with this code on this day, saved by the app's model. */
    fun refID(code: String) = Project.getAllProjects(ctx).first { it.Code == code }.refID

    fun saveReport(code: String, day: Long, queued: Boolean = false): ConstructionDiaryReport {
        project_overview.date = day
        val report = ConstructionDiaryReport(ctx, refID(code))
        // setQueueForSync is applied before save, so the queued state is what gets stored.
        if (queued) report.setQueueForSync()
        report.save(ctx)
        // Reports are created for project_overview.date, so the date is set back to today for the
        // code that follows.
        project_overview.date = today
        return report
    }

    /** The listed projects' labels, highlighted ones marked with "*". */
    fun rows(a: project_overview): List<String> {
        // Drains posted list updates before laying out.
        shadowOf(Looper.getMainLooper()).idle()
        val list = a.requireViewById<RecyclerView>(R.id.view)
        // RecyclerView creates children only for rows that fit, so only rows inside 1000 by 2000
        // are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // lines()[0] drops the second line of the label.
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.projektlabel) }
            .map { (if (it.currentTextColor == Color.WHITE) "*" else "") + it.text.lines()[0] }
    }
}

@RunWith(RobolectricTestRunner::class)
class OverviewTest : OverviewBase() {
    @Test fun listsProjectsSortedAndHighlightedWithDrawerHeader() {
        // Khttp.userdata loads the data shown in the drawer header.
        Khttp.userdata(ctx)
        // The first start runs the initial download before any report is saved, so the projects
        // exist when the later start lists them.
        openOverview().finish()
        saveReport("P-2024-003", today)
        saveReport("P-2024-001", today - 86400)
        val a = openOverview()
        // Only the project with a report today is highlighted and listed first; yesterday's report
        // changes neither.
        assertEquals(listOf("*Schule Am Anger", "Wohnanlage Lindenhof", "Brücke Mühlbach"), rows(a))
        val header = a.requireViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Musterbau GmbH", header.requireViewById<TextView>(R.id.navigationviewCompany).text.toString())
        assertTrue(header.requireViewById<ImageView>(R.id.navigationheaderimage).drawable is RoundedBitmapDrawable)
    }

    @Test fun recycledRowsShowTheProjectDiaryIconOnlyForProjectDiaries() {
        openOverview().finish()
        (1..15).forEach { Project(9000L + it, 0, "", "Zubau $it", "P-Z-$it", "").save(ctx) }
        // Fifteen extra projects make the list long enough to recycle rows inside a 300-pixel-high
        // viewport.
        val list = openOverview().requireViewById<RecyclerView>(R.id.view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 300)
        val iconRows = mutableSetOf<String>()
        // Twenty scrolls of 100 pixels each cover 2000 pixels, so every row is bound at some
        // point, many of them into recycled views.
        repeat(20) {
            list.scrollBy(0, 100)
            (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.requireViewById<ImageView>(R.id.kindof).drawable != null }
                .forEach { iconRows.add(it.requireViewById<TextView>(R.id.projektlabel).text.lines()[0]) }
        }
        assertEquals(setOf("Wohnanlage Lindenhof"), iconRows)
    }

    @Test fun arrowsAndDatePickerChangeTheDay() {
        openOverview().finish()
        saveReport("P-2024-003", today)
        val a = openOverview()
        val day = a.requireViewById<TextView>(R.id.button_project_date)
        // The left arrow moves back one day, today − 86400 seconds, so today's report no longer
        // highlights its project.
        a.requireViewById<View>(R.id.datebuttonleft).performClick()
        assertEquals(listOf("Schule Am Anger", "Brücke Mühlbach", "Wohnanlage Lindenhof"), rows(a))
        assertEquals(getStringDateFromUnix(today - 86400), getStringDateFromUnix(project_overview.date))
        a.requireViewById<View>(R.id.datebuttonright).performClick()
        // The right arrow returns to today, and the highlight comes back.
        assertEquals("*Schule Am Anger", rows(a)[0])
        day.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based in updateDate, so 2 is March; the 5th of March 2024 is shown as
        // a Tuesday.
        picker.updateDate(2024, 2, 5)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Dienstag\n05.03.2024", day.text.toString())
        assertEquals("2024-03-05", getStringDateFromUnix(project_overview.date))

        // a project added since the list was loaded is listed and highlighted, and stays listed on the next day
        Project(9001, 0, "", "Zubau", "P-Z-1", "").save(ctx)
        // A report for the new project at noon on 6 March.
        saveReport("P-Z-1", getUnixFromString("2024-3-6_12:00:00"))
        day.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 6); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertTrue("*Zubau" in rows(a))
        a.requireViewById<View>(R.id.datebuttonleft).performClick()
        // On the 5th the new project is still listed, without the highlight.
        assertTrue("Zubau" in rows(a))
    }

    @Test fun pullToRefreshReloadsTheList() {
        val a = openOverview()
        saveReport("P-2024-002", today)
        // A report saved after the list loaded is not shown as highlighted until a refresh.
        assertEquals("Brücke Mühlbach", rows(a)[0])
        val swipe = a.requireViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, instead of by a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("*Brücke Mühlbach", rows(a)[0])
    }

    @Test fun drawerMenuSignsOffAndShowsAbout() {
        val a = openOverview()
        val menu = a.requireViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.action_about, 0)
        val about = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Version 1.03", about.requireViewById<TextView>(R.id.about_version).text.toString())
        about.requireViewById<View>(R.id.infoVideo).performClick()
        // The infoVideo button starts an activity whose data string is the link that is checked.
        assertEquals("https://youtu.be/zasOaqf9y_Q", shadowOf(a).nextStartedActivity.dataString)
        about.requireViewById<View>(R.id.dialog_ok).performClick()
        assertFalse(about.isShowing)

        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // stayLogged is set to "1" so that sign-off has a flag to clear.
        a.getSharedPreferences("handyCubesSE", 0).edit().putString("stayLogged", "1").commit()
        menu.performIdentifierAction(R.id.action_signoff, 0)
        assertTrue(a.isFinishing)
        val back = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertEquals("0", a.getSharedPreferences("handyCubesSE", 0).getString("stayLogged", ""))
        // Sign-off returns to MainActivity, which resets stayLogged and starts nothing.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test fun introIsShownOnlyOnTheFirstStart() {
        val a = openOverview()
        val intro = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(intro.isShowing)
        // On the first start, the intro dialog shows with the navigation drawer open.
        assertTrue(a.requireViewById<DrawerLayout>(R.id.sideMenu).isDrawerOpen(a.requireViewById<View>(R.id.nav_view)))
        intro.requireViewById<View>(R.id.infotextmenu).performClick()
        assertFalse(intro.isShowing)
        a.finish()
        openOverview()
        // The second start shows no new dialog, so the latest one is still the first intro.
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun tappingAProjectOpensItsDiaryForTheDay() {
        openOverview().finish()
        val report = saveReport("P-2024-003", today)
        val a = openOverview()
        val list = a.requireViewById<RecyclerView>(R.id.view)
        // rows lays out the list so that its children exist before they are clicked.
        rows(a)
        // The first row is the highlighted project with today's report, so its intent carries that
        // report's refID.
        list.getChildAt(0).performClick()
        val diary = shadowOf(a).nextStartedActivity
        assertEquals(Diary::class.java.name, diary.component!!.className)
        assertEquals("P-2024-003", diary.getStringExtra("number"))
        assertEquals(report.ProjectRefID, diary.getLongExtra("ProjectRefID", 0))
        assertEquals(report.refID, diary.getLongExtra("ConstructionDiaryReport.RefID", 0))
        list.getChildAt(1).performClick()
        // The second row's project has no report for the day, so the report extra is missing.
        assertFalse(shadowOf(a).nextStartedActivity.hasExtra("ConstructionDiaryReport.RefID"))
    }
}
