/*
 * Runs the login screen: it fills the URL, user name and password fields from the private
 * preferences, may log in or skip straight to the project overview on its own, and lets intent
 * extras pre-fill the fields. The login state flows through the shared Session object and the
 * stordata preferences, which login() writes after a successful online login. Permission requests
 * use codes 1 (camera), 2 (write or read, then login), 3 (first write request) and 999 (database
 * export), and onRequestPermissionsResult acts on them by code. Seven taps on the logo reveal
 * three hidden developer buttons.
 */
package at.vallarix.newtestapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.User
import at.vallarix.newtestapp.Classes.Utils.getUID
import at.vallarix.newtestapp.Classes.Utils.hashpwd
import at.vallarix.newtestapp.Classes.Utils.internetAvailable
import at.vallarix.newtestapp.Classes.Utils.toast
import at.vallarix.newtestapp.Classes.Utils.urlCompleter
import at.vallarix.newtestapp.Classes.Utils.urlViewer

import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.alert

@Suppress("UNUSED_VARIABLE")
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, which the lifecycle always runs before onStart, so onStart and login()
     * can read it; it holds the keys url, username, hash, token and stayLogged.
     */
    lateinit var stordata: SharedPreferences
    /**
     * Counts logo taps; it is only reset when a new activity instance is created.
     */
    var developcount: Int = 0
    companion object {
        /**
         * Kept in the companion, so the export target directory set by the export button is shared
         * by every instance and outlives this activity.
         */
        var out: File? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The developer buttons stay hidden until the seventh logo tap.
        export.visibility = View.INVISIBLE
        export2.visibility = View.INVISIBLE
        systemversion.visibility = View.INVISIBLE

        stordata = getSharedPreferences("handyCubesSE", Context.MODE_PRIVATE)

    }

    override fun onStart() {
        super.onStart()

        // tapping the logo seven times reveals the developer buttons
        imageView3.setOnClickListener{
            var imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.hideSoftInputFromWindow(currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
            developcount += 1
            // The test is equality, not greater-or-equal, so the buttons are shown once on tap 7
            // and taps 8, 9 and so on change nothing.
            if(developcount == 7){
                export.visibility = View.VISIBLE
                export2.visibility = View.VISIBLE
                systemversion.visibility = View.VISIBLE
            }
        }

        // Both checks run on every onStart, so a user who denied both permissions gets a request
        // with code 3 and then one with code 2 each time the screen starts.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestWritePermissionFirst()
        }
        if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestReadPermission()
        }

        // The defaults apply only while the preferences have no url or username stored yet.
        urlfield.setText(urlViewer(stordata.getString("url","intranet.example/CubesWebService")))
        userfield.setText(stordata.getString("username","max.mustermann"))


            // For the default demo user with an empty field, Session.password is preset and later
            // hashed by login() because its length isn't 44. Otherwise the stored 44-character
            // hash goes into the field, and login() passes it on without hashing it again.
            if(passwordfield.text.isEmpty() && userfield.text.toString() == "max.mustermann") {
             Session.password = "DEMO_PASSWORD"
            } else {
                passwordfield.setText(stordata.getString("hash",""))
            }

        // Any stayLogged extra, whatever its value, turns automatic login off before the flag is
        // read below, so arriving with that extra never logs in by itself.
        if(intent.hasExtra("stayLogged")) {
            with (stordata.edit()){
                putString("stayLogged","0")
                commit()
            }
        }

        // login() writes "1" when the checkbox was ticked at a successful login.
        var stayLogged = stordata.getString("stayLogged","0")
        if (stayLogged == "1"){
            // Online, the fields are filled from the preferences and the full login() runs.
            // Offline, Session is restored from the stored user, hash and token, and the overview
            // opens without contacting the server.
            if (internetAvailable(this)) {
                urlfield.setText(stordata.getString("url",""))
                passwordfield.setText(stordata.getString("hash",""))
                userfield.setText(stordata.getString("username",""))
                userCheckBox.isChecked = true
                login()
            }
            else {
                Session.user = stordata.getString("username","")
                Session.password = stordata.getString("hash","")
                Session.token = stordata.getString("token","")
                val intent = Intent(this, project_overview::class.java)
                intent.putExtra("USER", Session.user)
                startActivity(intent)
                this@MainActivity.finish()
            }}
        else {
            // This branch runs only when automatic login is off, and it leaves the password field
            // empty with the cursor at its start.
            if(!userfield.text.contains("max.mustermann")){
                Session.password = "DEMO_PASSWORD"
                passwordfield.setText("")
                passwordfield.setSelection(0)
            }

        }

        // With both username and url extras, only the password is left to type, so it gets the
        // focus and the keyboard is forced open.
        if(intent.hasExtra("username") && (intent.hasExtra("url"))){
            userfield?.setText(intent.extras!!.getString("username"))
            urlfield.setText(intent.extras!!.getString("url"))
            passwordfield?.setText("")
            passwordfield?.requestFocus()
            passwordfield?.setSelection(0)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        // With a url extra but no username, the user field is cleared and takes the focus instead.
        if (!intent.hasExtra("username")&&(intent.hasExtra("url"))){
            urlfield.setText(intent.extras!!.getString("url"))
            userfield?.setText("")
            userfield?.requestFocus()
            userfield?.setSelection(0)
            passwordfield?.setText("")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        // Without write permission this only asks with code 999, and granting it runs the other
        // export in onRequestPermissionsResult rather than this branch. With permission, the whole
        // databases directory is copied to exportdb on external storage, replacing any files
        // already there.
        export.setOnClickListener {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 999)
            } else {
                val sourceLocation = File(applicationInfo.dataDir, "databases")
                val targetLocation = File(Environment.getExternalStorageDirectory().path, "exportdb")
                sourceLocation.copyRecursively(targetLocation, true)
                out = targetLocation

                println("EXISTS::::::::::::::::::::::::: " + File("/data/user/0/at.vallarix.handyCubes/databases").exists().toString())
                val intent = Intent(this,FullscreenActivity::class.java)

                startActivity(intent)
                // out is put into the string through its path, so the viewer address ends with the
                // external exportdb directory.
                val uri = "http://inloop.github.io/sqlite-viewer/?url=http:///$out"
                val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                intent2.putExtra("Access-Control-Allow-Origin", "*")
                startActivity(intent2)
            }



        }

        export2.setOnClickListener {
            // deleteAppData runs only after the user confirms this warning.
            alert("Möchten sie alle Daten inkl. der Datenbanken löschen?".trimMargin()){
                title = "Warnung!"
                positiveButton (android.R.string.yes){it ->
                    it.dismiss()
                    deleteAppData()
                }
                negativeButton (android.R.string.no){it ->
                    it.dismiss()
                }
            }.show()
        }

        systemversion.setOnClickListener {
            alert("Systemversion: ${android.os.Build.VERSION.SDK_INT}"){
                positiveButton(android.R.string.yes){it ->
                    it.dismiss()
                }
            }.show()

        }

        // If the camera permission is missing, the request uses code 1, and
        // onRequestPermissionsResult starts the scan once it is granted.
        qr.setOnClickListener {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                scanQR()
            } else {
                requestCamPermission()
            }
        }


        //region EditText Changed Listeners

        urlfield.onFocusChangeListener = object: View.OnFocusChangeListener{
            // Every time the URL field gains focus, a confirmation comes first. Yes opens an
            // editor dialog whose OK copies the text back and moves the focus to the user field.
            // No clears the focus and hides the keyboard.
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    alert("Möchten sie wirklich die URL ändern?".trimMargin()){
                        title = "Warnung!"
                        positiveButton(android.R.string.yes){it ->
                            it.dismiss()
                            val builder = AlertDialog.Builder(ctx)
                            var editTextUrl: EditText
                            builder.setTitle("URL")
                            editTextUrl = EditText(ctx)
                            editTextUrl.setSingleLine(false)
                            editTextUrl.setText(urlfield.text.toString())
                            editTextUrl.backgroundTintList = ColorStateList.valueOf(Color.rgb(0, 157, 220))
                            builder.setView(editTextUrl)
                            builder.setIcon(R.drawable.url_white)
                            builder.setPositiveButton("OK") { di, i ->
                                di.dismiss()
                                urlfield.setText(editTextUrl.text.toString())
                                userfield.requestFocus()
                            }
                            val dialog = builder.create()
                            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                            dialog.show()
                        }
                        negativeButton(android.R.string.no){it ->
                            it.dismiss()
                            urlfield?.clearFocus()
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                        }
                    }.show()

                }
            }
        }


        urlfield.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Enter on an empty URL field is consumed only on key-up, where the toast shows.
                // The key-down event returns false and gets default handling.
                if (urlfield?.text?.length == 0 && keyCode == KeyEvent.KEYCODE_ENTER){
                    if (event?.action == KeyEvent.ACTION_UP){
                        toast(this@MainActivity,"Bitte URL eingeben!")
                        return true
                    }
                }
                return false
            }
        })

        userfield.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // The same rule as the URL field: Enter on an empty user name shows a toast on
                // key-up only.
                if (userfield?.text?.length == 0 && keyCode == KeyEvent.KEYCODE_ENTER){
                    if (event?.action == KeyEvent.ACTION_UP){
                        toast(this@MainActivity,"Bitte Username eingeben!")
                        return true
                    }
                }
                return false
            }
        })

        passwordfield.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Enter in the password field only hides the keyboard. It never starts a login.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    if (event?.action == KeyEvent.ACTION_UP){
                        var imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm?.hideSoftInputFromWindow(currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                        return true
                    }
                }
                return false
            }
        })

        //endregion

        loginbutton.setOnClickListener {
            // The button removes its own listener before login() to block repeated taps. The
            // failure paths in login() put a listener back, and success finishes the activity.
            // Without write permission, code 2 starts login() once it is granted.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                   findViewById<Button>(R.id.loginbutton).setOnClickListener(null)
                   login()
            }
            else {
                requestWritePermission()

            }
        }

        //region TouchListener
        window.decorView.rootView.setOnTouchListener { v, event ->
            var imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.hideSoftInputFromWindow(currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
            true
        }
        //endregion
    }

    /**
     * Sets Session.user and Session.password from the fields and saves the completed URL. Online,
     * it calls Khttp.login and reads its result map through the keys Success, Error and Rejected.
     * Offline, it checks the local user store. Every successful path starts project_overview with
     * the user name and finishes this activity.
     */
    fun login(){
        Session.user = userfield.text.toString()

        getSettingsRepository(this).save(Settings("url", urlCompleter(urlfield.text.toString())))

        if(userfield.text.toString() == "max.mustermann") {
            // A password of 44 characters is taken as an already-computed hash, and anything else
            // is hashed. For example, a six-character typed password goes through hashpwd, while
            // the 44-character hash restored from the preferences is used as it is.
            if (Session.password.length != 44){
                Session.password = hashpwd(Session.password)
            }
        } else {
            if (passwordfield.text.length == 44) {
                Session.password = passwordfield.text.toString()
            }
            else {
                Session.password = hashpwd(passwordfield.text.toString())
            }
        }

        /*
         * TODO: verschlüsseln des Passwortes Session.password
         * */

        //region call login function and check boolean-response
        if (internetAvailable(this)) {
            val result = Khttp.login(this, Session.user, Session.password)

            if (result["Success"] == true){
                toast(this,"login erfolgreich")
                // The credentials, hash, URL and token are saved only after a successful login,
                // and stayLogged follows the checkbox, so the next start can log in or go offline
                // from these values.
                with (stordata.edit()){
                    putString("username",userfield.text.toString())
                    putString("hash",Session.password.trim())
                    putString("url", findViewById<EditText>(R.id.urlfield).text.toString())
                    putString("token",Session.token)
                    if (userCheckBox.isChecked) {
                        putString("stayLogged", "1")
                    } else {
                        putString("stayLogged", "0")
                    }
                    commit()
                }

                getSettingsRepository(this).save(Settings("url", urlCompleter(urlfield.text.toString())))
                Khttp.userdata(this)

                val intent = Intent(this, project_overview::class.java)
                intent.putExtra("USER", Session.user)
                startActivity(intent)
                this@MainActivity.finish()
            }
            else{
                // The click handler removed the listener before calling login(), so it must be put
                // back here or the button would stop responding after a failed attempt.
                findViewById<Button>(R.id.loginbutton).setOnClickListener {
                    findViewById<Button>(R.id.loginbutton).setOnClickListener(null)
                    login()
                }
                toast(this, result["Error"].toString())
                val lastusr = User.getLastUser(this)
                // After a failed online login that was not marked Rejected, the screen still moves
                // on when the typed user matches the last local user. A result with Rejected set
                // to true always stays here.
                if (lastusr != null && result["Rejected"] != true){
                    if (findViewById<EditText>(R.id.userfield).text.toString() == lastusr.USER){
                        val intent = Intent(this, project_overview::class.java)
                        intent.putExtra("USER", Session.user)
                        startActivity(intent)
                        this@MainActivity.finish()
                    }
                }
            }
        } else {
            // Offline, the only check is whether the user exists locally. The stayLogged flag is
            // still saved from the checkbox so the next start follows the same path.
            if (User.exists(this,userfield.text.toString())){
                with (stordata.edit()){
                    if (userCheckBox.isChecked) {
                        putString("stayLogged","1")
                    }
                    else {
                        putString("stayLogged","0")
                    }
                    commit()
                }
                val intent = Intent(this, project_overview::class.java)
                intent.putExtra("USER", Session.user)
                startActivity(intent)
                this@MainActivity.finish()
            }
            else {
                findViewById<Button>(R.id.loginbutton).setOnClickListener {
                    findViewById<Button>(R.id.loginbutton).setOnClickListener(null)
                    login()
                }
                toast(this,"kein Internet verfügbar!")
            }
        }
        //endregion
    }

    /**
     * Hides the keyboard and passes the checkbox state to the scanner as the isStayedLogged extra.
     */
    @Suppress("DEPRECATION")
    fun scanQR(){
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val intent = Intent(this, QR_SCAN::class.java)
        intent.putExtra("isStayedLogged", userCheckBox.isChecked)
        startActivity(intent)
    }

    /**
     * The list always holds one permission, so the isEmpty guard never skips the request; the same
     * is true for the three request functions below.
     */
    fun requestCamPermission(){
        var rqList = mutableListOf<String>()
        rqList.add(Manifest.permission.CAMERA)
        if (!rqList.isEmpty()){
            requestPermissions(rqList.toTypedArray(),1)
        }
    }

    fun requestWritePermissionFirst(){
        var rqList = mutableListOf<String>()
        rqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!rqList.isEmpty()){
            requestPermissions(rqList.toTypedArray(),3)
        }
    }

    /**
     * Code 2 is shared with requestReadPermission, but the result handler acts only on a write
     * grant, so granting read alone never starts login().
     */
    fun requestWritePermission(){
        var rqList = mutableListOf<String>()
        rqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!rqList.isEmpty()){
            requestPermissions(rqList.toTypedArray(),2)
        }
    }

    fun requestReadPermission(){
        var rqList = mutableListOf<String>()
        rqList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (!rqList.isEmpty()){
            requestPermissions(rqList.toTypedArray(),2)
        }
    }

    /**
     * The shell command pm clear on its own package wipes the app's preferences and databases. The
     * catch shows the toast only when starting the process throws, because the command's exit
     * status is never read.
     */
    @Suppress("SENSELESS_COMPARISON")
    fun deleteAppData(){
        try {
            val packageName = getApplicationContext().getPackageName()
            val runtime = Runtime.getRuntime()
            runtime.exec("pm clear " + packageName)
        } catch (e: Exception) {
            e.printStackTrace()
            toast(this, "Daten konnten nicht gelöscht werden!")
        }
    }


    /**
     * Permissions and grantResults line up by index, so each entry is checked for the expected
     * permission before acting on its grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1) {
            grantResults.indices.forEach {
                if (permissions[it] == Manifest.permission.CAMERA && grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                    scanQR()
                }
            }
        }
        if (requestCode == 999){
            grantResults.indices.forEach {
                if (permissions[it] == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                    // The export takes only the current user's database, from
                    // getDatabasePath(Session.user), and places it under a solit directory on
                    // external storage.
                    var extstor = Environment.getExternalStorageDirectory().path + "/solit/"
                    var name: String = "cubesdb_${getUID()}.db3"
                    var tar = File(extstor, name)
                    var dbFile: File = getDatabasePath(Session.user)

                    // With overwrite set to false, copyTo throws FileAlreadyExistsException if a
                    // file with this name already exists.
                    dbFile.copyTo(target = tar,overwrite = false,bufferSize = DEFAULT_BUFFER_SIZE)
                    toast(this,"datenbank wurde exportiert")
                }
            }
        }
        // Code 2 comes both from the login button and from the read request in onStart, and a
        // write grant under this code always runs login().
        if (requestCode == 2){
            grantResults.indices.forEach {
                if (permissions[it] == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                    login()
                }
            }
        }
    }
}
