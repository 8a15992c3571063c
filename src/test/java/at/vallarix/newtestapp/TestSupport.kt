/*
 * Shared helpers for the Robolectric tests: resetAppState clears static session state and
 * singletons between tests, startService and url give a running WebService and its address, and
 * loginAndDownload performs the first-start download and waits until it ends.
 */
package at.vallarix.newtestapp

import android.content.Context
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.SqlHelper
import at.vallarix.newtestapp.Classes.Utils.hashpwd
import at.vallarix.newtestapp.Classes.Utils.urlCompleter
import at.vallarix.newtestapp.Classes.actions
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

/** Logs in as bauleiter and downloads the service's objects as the first start does, waiting for the download thread. */
fun loginAndDownload(ctx: Context, service: WebService) {
    Session.user = "bauleiter"
    getSettingsRepository(ctx).save(Settings("url", urlCompleter(service.url())))
    Khttp.login(ctx, "bauleiter", hashpwd("geheim"))
    // Set before the download and polled afterwards, since the download thread is expected to
    // clear it when it ends; the loop gives up after 20 seconds.
    project_overview.threadrunning = true
    Khttp.get(ctx, actions.constructionDiary_getObjectsModifiedSince(), "")
    val until = System.currentTimeMillis() + 20000
    while (project_overview.threadrunning && System.currentTimeMillis() < until) Thread.sleep(50)
}
