package at.vallarix.newtestapp

import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.SqlHelper
import webservice.WebService
import java.io.File

/** Robolectric keeps the app's static state between tests: each test starts from a clean one. */
fun resetAppState() {
    Session.user = ""; Session.password = ""; Session.token = ""; Session.url = ""; Session.projectRefID = 0
    (SqlHelper::class.java.getDeclaredField("instanceList").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    SettingsRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    project_overview.threadrunning = false
    project_overview.syncthreadrunning = false
}

/** The stand-in web service, on a free port of 127.0.0.1, with the data file the README names. */
fun startService() = WebService(File("stubs/webservice/data.json")).also { it.start() }

fun WebService.url() = "http://127.0.0.1:$port/CubesWebService"
