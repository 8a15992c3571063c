/*
 * Shows a full-screen camera barcode scanner and turns one scanned text into either a hand-off to
 * MainActivity or a login. The scanner view is created in onCreate, bound and started in onResume,
 * and stopped in onPause, so results only arrive while the activity is in front. The text is split
 * at commas and the number of parts picks the path. Three parts fill Session and save the URL
 * setting, then log in online or fall back to a known local user when offline.
 */
package at.vallarix.newtestapp

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.User
import at.vallarix.newtestapp.Classes.Utils.internetAvailable
import at.vallarix.newtestapp.Classes.Utils.toast
import at.vallarix.newtestapp.Classes.Utils.urlCompleter
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QR_SCAN : AppCompatActivity(), ZXingScannerView.ResultHandler {

    private var mScannerView : ZXingScannerView? = null
    lateinit var stordata : SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            mScannerView = ZXingScannerView(this)
            setContentView(mScannerView)

        stordata = getSharedPreferences("handyCubesSE", AppCompatActivity.MODE_PRIVATE)
    }

    override fun onResume() {
        super.onResume()
        // The handler is set again on every resume so that results come back to this activity.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
    }

    override fun handleResult(rawResult: Result) {

        // Parts are trimmed, so "a, b" gives "a" and "b"; a trailing comma adds an empty part and
        // changes the count.
        val data : List<String> = rawResult.text.split(",").map { it.trim() }
        val size = data.size

        when(size){

            // One part is passed on as url, two parts as url and username; an empty first part
            // starts nothing.
            1 -> {
                if(data[0].isNotEmpty()){
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("url", data[0])
                    startActivity(intent)
                    finish()
                }
            }

            2 -> {
                if(data[0].isNotEmpty()){
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("url", data[0])
                    intent.putExtra("username", data[1])
                    startActivity(intent)
                    finish()
                }
            }

            3 -> {
    // Comma separated values:
    //  data[0] = username
    //  data[1] = password
    //  data[2] = url

                Session.user = data[0]
                Session.password = data[1]
                Session.url = data[2]

                // The URL setting is stored before any login is tried, so it stays saved even when
                // login fails.
                getSettingsRepository(this).save(Settings("url", urlCompleter(data[2])))

                // This reads the intent that started this activity, not the ones built below.
                val isStayedLogged = intent.getBooleanExtra("isStayedLogged", false)

                if (internetAvailable(this)){
                    val res = Khttp.login(this, data[0], data[1])
                    if (res["Success"] == true) {
                        // commit writes synchronously, so the stored login is on disk before the
                        // next screen opens; the second scanned value is kept under "hash".
                        stordata.edit().apply {
                            putString("username", data[0])
                            putString("hash", data[1])
                            putString("url", data[2])
                            putString("token", Session.token)
                            putString("stayLogged", if(isStayedLogged) "1" else "0")
                            commit()
                        }
                        Khttp.userdata(this)
                        val intent = Intent(this, project_overview::class.java)
                        intent.putExtra("USER", Session.user)
                        startActivity(intent)
                        finish()
                    } else {
                        toast(this, res["Error"].toString())
                        val user = User.getLastUser(this)
                        // A failed login still proceeds when the scanned user is the last stored
                        // user and the server did not mark the attempt as rejected.
                        if (user != null && Session.user == user.USER && res["Rejected"] != true) {
                            val intent = Intent(this, project_overview::class.java)
                            intent.putExtra("USER", Session.user)
                            startActivity(intent)
                            finish()
                        }
                    }
                } else{
                    // When offline, only the scanned username is checked against the stored users.
                    if (User.exists(this, data[0])){
                        stordata
                                .edit()
                                .putString("stayLogged", if(isStayedLogged) "1" else "0")
                                .commit()
                        val intent = Intent(this, project_overview::class.java)
                        intent.putExtra("USER", Session.user)
                        startActivity(intent)
                        finish()
                    } else {
                        toast(this, "kein Internet verfügbar!")
                    }
                }
            }
        }

        // Runs after every result, including those that started nothing, such as four parts, so
        // the scanner is left after each scan.
        onBackPressed()

    }

}
