package at.vallarix.newtestapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.User
import at.vallarix.newtestapp.Classes.Utils.hashpwd
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import kotlinx.android.synthetic.main.activity_fullscreen.*
import kotlinx.android.synthetic.main.activity_main.*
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
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)

    @Before fun setUp() {
        resetAppState()
        service = startService()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @After fun tearDown() = service.stop()

    private fun start(intent: Intent? = null) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun typeAndLogin(user: String, password: String, stay: Boolean = false) = start().apply {
        urlfield.setText(service.url()); userfield.setText(user); passwordfield.setText(password)
        userCheckBox.isChecked = stay
        loginbutton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** Job 1: a wrong password shows the service's message; retyping logs in, stores user and data. */
    @Test fun onlineLogin() {
        val activity = typeAndLogin("bauleiter", "falsch")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Benutzername oder Passwort falsch"))
        assertNull(nextStarted())
        assertFalse(activity.isFinishing)

        activity.passwordfield.setText("geheim")
        activity.loginbutton.performClick()
        val next = nextStarted()
        assertEquals(project_overview::class.java.name, next.component!!.className)
        assertEquals("bauleiter", next.getStringExtra("USER"))
        assertTrue(User.exists(app, "bauleiter"))
        assertEquals("Musterbau GmbH", User.getCompany(app))
        assertTrue(File(User.getImagePath(app)).length() > 0)
        assertEquals("bauleiter", prefs.getString("username", ""))
        assertEquals(Session.token, prefs.getString("token", ""))
    }

    /** Job 2: offline, a locally stored user opens the overview, an unknown one gets a toast. */
    @Test fun offlineLogin() {
        offline()
        Session.user = "polier"
        User.insert(app, User("polier", hashpwd("polier123"), ""))
        typeAndLogin("polier", "polier123")
        assertEquals(project_overview::class.java.name, nextStarted().component!!.className)

        Session.user = ""
        typeAndLogin("fremd", "x")
        assertEquals("kein Internet verfügbar!", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
    }

    /** Job 3: stay logged in re-logs in online, opens the overview offline, sign-off clears it. */
    @Test fun stayLoggedIn() {
        typeAndLogin("polier", "polier123", stay = true)
        nextStarted()
        Session.token = ""

        start()
        assertEquals(project_overview::class.java.name, nextStarted().component!!.className)
        assertNotEquals("", Session.token)

        offline()
        Session.user = ""
        start()
        assertEquals(project_overview::class.java.name, nextStarted().component!!.className)
        assertEquals("polier", Session.user)

        start(Intent(app, MainActivity::class.java).putExtra("stayLogged", true))
        assertNull(nextStarted())
        assertEquals("0", prefs.getString("stayLogged", ""))
    }

    /** Job 4: focusing the URL field asks first, then the dialog's text becomes the URL. */
    @Test fun changeUrl() {
        val activity = start()
        activity.urlfield.requestFocus()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("neu.example/CubesWebService")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("neu.example/CubesWebService", activity.urlfield.text.toString())
    }

    /** Job 5: Enter on an empty URL or user field shows its toast. */
    @Test fun emptyFieldChecks() {
        val activity = start()
        val enter = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
        activity.urlfield.setText("")
        activity.urlfield.dispatchKeyEvent(enter)
        assertEquals("Bitte URL eingeben!", ShadowToast.getTextOfLatestToast())
        activity.userfield.setText("")
        activity.userfield.dispatchKeyEvent(enter)
        assertEquals("Bitte Username eingeben!", ShadowToast.getTextOfLatestToast())
    }

    private fun scan(text: String) = Robolectric.buildActivity(QR_SCAN::class.java).setup().get()
            .handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))

    /** Job 6: a QR code with user, password hash and URL logs in directly. */
    @Test fun qrCodeLogin() {
        scan("bauleiter, ${hashpwd("geheim").trim()}, ${service.url()}")
        assertEquals(project_overview::class.java.name, nextStarted().component!!.className)
        assertTrue(User.exists(app, "bauleiter"))
        assertEquals("bauleiter", prefs.getString("username", ""))
    }

    /** Job 6: codes with one or two values fill the login screen's fields. */
    @Test fun qrCodeFillsFields() {
        scan("http://host.example/CubesWebService")
        var activity = start(nextStarted())
        assertEquals("http://host.example/CubesWebService", activity.urlfield.text.toString())
        assertEquals("", activity.userfield.text.toString())

        scan("http://host.example/CubesWebService,polier")
        activity = start(nextStarted())
        assertEquals("http://host.example/CubesWebService", activity.urlfield.text.toString())
        assertEquals("polier", activity.userfield.text.toString())
    }

    /** Job 7: seven taps on the logo reveal the tools; version, export into the web view, delete asks. */
    @Test fun developerTools() {
        val activity = typeAndLogin("polier", "polier123").let { start() }
        nextStarted()
        repeat(6) { activity.imageView3.performClick() }
        assertEquals(View.INVISIBLE, activity.export.visibility)
        activity.imageView3.performClick()
        assertEquals(View.VISIBLE, activity.export.visibility)

        activity.systemversion.performClick()
        assertEquals("Systemversion: 35", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        activity.export2.performClick()
        assertEquals("Warnung!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        activity.export.performClick()
        assertTrue(File(Environment.getExternalStorageDirectory(), "exportdb/polier").exists())
        val fullscreen = Robolectric.buildActivity(FullscreenActivity::class.java, nextStarted()).setup().get()
        assertTrue(shadowOf(fullscreen.webView).lastLoadedUrl.contains("sqlite-viewer"))
    }
}
