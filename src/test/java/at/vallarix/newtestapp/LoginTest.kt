/*
 * Robolectric tests for the login screen and the QR scanner, each run against a WebService started
 * for that test. Setup resets app state, starts the service and grants storage and camera
 * permissions, and some tests deny one of them again. Helpers build MainActivity or QR_SCAN with
 * an optional intent, fill the URL, user and password fields, tap login, and read the next started
 * activity to see whether the overview opened. The handyCubesSE shared preferences, the Session
 * object and the User table hold what one login leaves for the next, so tests that start several
 * activities in a row depend on that order.
 */
package at.vallarix.newtestapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.User
import at.vallarix.newtestapp.Classes.Utils.hashpwd
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import webservice.WebService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var service: WebService
    /**
     * A getter, so the application is fetched again on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)
    /**
     * Class name compared against the component of each started intent.
     */
    private val overview = project_overview::class.java.name

    @Before fun setUp() {
        resetAppState()
        service = startService()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @After fun tearDown() = service.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.field(id: Int) = findViewById<EditText>(id)!!
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * nextStartedActivity removes the intent from the queue, so each call to started() or opened()
     * uses up one start, and a second call sees the next start or null.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity
    private fun Activity.opened() = started()?.component?.className
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * With no active network, the app follows its offline path.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * A null intent starts MainActivity without extras.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Starts a new MainActivity on each call; the stay checkbox is set before the tap, and idle
     * lets posted work finish.
     */
    private fun typeAndLogin(user: String, password: String, stay: Boolean = false) = start().apply {
        field(R.id.urlfield).setText(service.url()); field(R.id.userfield).setText(user)
        field(R.id.passwordfield).setText(password)
        findViewById<CheckBox>(R.id.userCheckBox)!!.isChecked = stay
        click(R.id.loginbutton)
        idle()
    }

    /** Job 1: a wrong password shows the service's message and stays; retyping logs in and stores user data. */
    @Test fun onlineLogin() {
        val activity = typeAndLogin("bauleiter", "falsch")
        // The rejected password shows the service's message in a toast, and no activity starts.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Benutzername oder Passwort falsch"))
        assertNull(activity.started())
        assertFalse(activity.isFinishing)

        // The same activity is reused and only the password is retyped.
        activity.field(R.id.passwordfield).setText("geheim")
        activity.click(R.id.loginbutton)
        val next = activity.started()
        assertEquals(overview, next.component!!.className)
        assertEquals("bauleiter", next.getStringExtra("USER"))
        assertTrue(User.exists(app, "bauleiter"))
        assertEquals("Musterbau GmbH", User.getCompany(app))
        // The user's image file was written and is not empty.
        assertTrue(File(User.getImagePath(app)).length() > 0)
        assertEquals("bauleiter", prefs.getString("username", ""))
        assertEquals(Session.token, prefs.getString("token", ""))
    }

    /** Job 1 error path: when the service fails, the last user who logged in still gets in; another stays, and so does the last user whom the service rejects. */
    @Test fun failedLoginFallsBackToLastUser() {
        // A successful login first makes polier the last user.
        assertEquals(overview, typeAndLogin("polier", "polier123").opened())
        assertNull(typeAndLogin("polier", "falsch").started())
        // While the service is reachable, its rejection starts nothing, whether the password is
        // typed or scanned.
        assertNull(scan("polier, ${hashpwd("falsch").trim()}, ${service.url()}").started())
        service.stop()
        // With the service stopped the login fails and the fallback toast appears, yet the last
        // user still gets in.
        assertEquals(overview, typeAndLogin("polier", "polier123").opened())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("login fehlgeschlagen"))

        // bauleiter has not logged in before, so with the service down the screen stays open.
        val other = typeAndLogin("bauleiter", "geheim")
        assertNull(other.started())
        assertFalse(other.isFinishing)
    }

    /** Job 1: a login that waits for the storage permission can be tapped again after a denial. */
    @Test fun loginAfterDeniedStoragePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = typeAndLogin("polier", "polier123")
        val request = shadowOf(activity).lastRequestedPermission
        // The test calls the callback itself with a denial, then grants the permission before the
        // second tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.loginbutton)
        assertEquals(overview, activity.opened())
    }

    /** Job 2: offline, an unknown user gets a toast; on the same screen a locally stored user then opens the overview. */
    @Test fun offlineLogin() {
        offline()
        Session.user = "polier"
        // Session.user and a stored User row with the password hash make polier known while
        // offline.
        User.insert(app, User("polier", hashpwd("polier123"), ""))
        val activity = typeAndLogin("fremd", "x")
        // An unknown user offline gets only the toast, and nothing starts.
        assertEquals("kein Internet verfügbar!", ShadowToast.getTextOfLatestToast())
        assertNull(activity.started())

        // Only the user field is changed before the second tap on the same screen.
        activity.field(R.id.userfield).setText("polier")
        activity.click(R.id.loginbutton)
        assertEquals(overview, activity.opened())
    }

    /** Job 3: stay logged in logs in again online (and keeps the flag), opens the overview offline; sign-off clears it. */
    @Test fun stayLoggedIn() {
        assertEquals(overview, typeAndLogin("polier", "polier123", stay = true).opened())
        // With stay ticked, the trimmed password hash is stored under "hash".
        assertEquals(hashpwd("polier123").trim(), prefs.getString("hash", ""))
        // Clearing the token lets the next start show that it logs in again online and gets a new
        // one.
        Session.token = ""

        assertEquals(overview, start().opened())
        assertNotEquals("", Session.token)

        offline()
        Session.user = ""
        // Offline, with Session.user cleared, a plain start still opens the overview and restores
        // the user.
        assertEquals(overview, start().opened())
        assertEquals("polier", Session.user)

        // An intent with stayLogged set to true starts nothing and resets the stored flag to "0".
        assertNull(start(Intent(app, MainActivity::class.java).putExtra("stayLogged", true)).started())
        assertEquals("0", prefs.getString("stayLogged", ""))
    }

    /** Job 4: focusing the URL field asks first, then the dialog's text becomes the URL. */
    @Test fun changeUrl() {
        val activity = start()
        // Focusing the URL field opens a confirmation; its positive button opens a second dialog
        // whose only view is an EditText.
        activity.field(R.id.urlfield).requestFocus()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        (shadowOf(latestDialog()).view as EditText).setText("neu.example/CubesWebService")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("neu.example/CubesWebService", activity.field(R.id.urlfield).text.toString())
    }

    /** Job 5: Enter on an empty URL or user field shows its toast. */
    @Test fun emptyFieldChecks() {
        val activity = start()
        // Each field is emptied first, then an ACTION_UP Enter event is dispatched to it.
        val enter = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
        activity.field(R.id.urlfield).apply { setText(""); dispatchKeyEvent(enter) }
        assertEquals("Bitte URL eingeben!", ShadowToast.getTextOfLatestToast())
        activity.field(R.id.userfield).apply { setText(""); dispatchKeyEvent(enter) }
        assertEquals("Bitte Username eingeben!", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Builds QR_SCAN and passes the text straight to handleResult as a QR_CODE result with no raw
     * bytes and no points.
     */
    private fun scan(text: String, intent: Intent? = null) = Robolectric.buildActivity(QR_SCAN::class.java, intent)
            .setup().get().apply { handleResult(Result(text, null, null, BarcodeFormat.QR_CODE)) }

    /** Job 6: the QR button hands the stay-logged tick on; user, password hash and URL log in directly. */
    @Test fun qrCodeLogin() {
        val login = start()
        login.findViewById<CheckBox>(R.id.userCheckBox)!!.isChecked = true
        login.click(R.id.qr)
        // The scanner starts with the intent that the QR button produced, so the stay tick reaches
        // it that way; the code holds user, hash and URL separated by ", ".
        val scanner = scan("bauleiter, ${hashpwd("geheim").trim()}, ${service.url()}", login.started())
        assertEquals(overview, scanner.opened())
        assertTrue(User.exists(app, "bauleiter"))
        assertEquals("bauleiter", prefs.getString("username", ""))
        // stayLogged is "1" because the tick travelled with the intent.
        assertEquals("1", prefs.getString("stayLogged", ""))
    }

    /** Job 6: codes with one or two values fill the login screen's fields. */
    @Test fun qrCodeFillsFields() {
        // A code with one value fills only the URL; the scanner's started intent is handed on to
        // MainActivity.
        var activity = start(scan("http://host.example/CubesWebService").started())
        assertEquals("http://host.example/CubesWebService", activity.field(R.id.urlfield).text.toString())
        assertEquals("", activity.field(R.id.userfield).text.toString())

        // With two values separated by a comma, the first fills the URL and the second the user.
        activity = start(scan("http://host.example/CubesWebService,polier").started())
        assertEquals("http://host.example/CubesWebService", activity.field(R.id.urlfield).text.toString())
        assertEquals("polier", activity.field(R.id.userfield).text.toString())
    }

    /** Job 7: seven taps on the logo show the tools: version, delete asks first, export opens the viewer. */
    @Test fun developerTools() {
        Session.user = "polier"
        User.insert(app, User("polier", "", ""))
        val activity = start()
        // Six taps leave the tools hidden; the seventh shows them.
        repeat(6) { activity.click(R.id.imageView3) }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.export)!!.visibility)
        activity.click(R.id.imageView3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.export)!!.visibility)

        activity.click(R.id.systemversion)
        // The version dialog's message holds the device's SDK_INT.
        assertEquals("Systemversion: ${Build.VERSION.SDK_INT}", shadowOf(latestDialog()).message)
        activity.click(R.id.export2)
        // export2 first asks with a Warnung! dialog instead of deleting at once.
        assertEquals("Warnung!", shadowOf(latestDialog()).title)

        activity.click(R.id.export)
        val exported = File(Environment.getExternalStorageDirectory(), "exportdb")
        // Export copies the user's database, named after the user, into exportdb in external
        // storage and starts a view of that path.
        assertTrue(File(exported, "polier").exists())
        assertTrue(activity.started().dataString!!.endsWith(exported.path))
        val viewer = Robolectric.buildActivity(FullscreenActivity::class.java, activity.started()).setup().get()
        assertTrue(shadowOf(viewer.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith(exported.path))
    }

    /** Job 7: without the storage permission export asks for it; once granted, the user's database is copied. */
    @Test fun exportAfterGrantingStorage() {
        Session.user = "polier"
        User.insert(app, User("polier", "", ""))
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()
        repeat(7) { activity.click(R.id.imageView3) }
        activity.click(R.id.export)
        val request = shadowOf(activity).lastRequestedPermission
        // Export asks with request code 999, and the grant is delivered back with that same code.
        assertEquals(999, request.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(999, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The copy lands in solit under a name starting with cubesdb_; single fails if there are
        // none or several.
        val copy = File(Environment.getExternalStorageDirectory(), "solit").listFiles()!!.single { it.name.startsWith("cubesdb_") }
        // The copy must match the user's database byte for byte.
        assertArrayEquals(app.getDatabasePath("polier").readBytes(), copy.readBytes())
        assertEquals("datenbank wurde exportiert", ShadowToast.getTextOfLatestToast())
    }
}
