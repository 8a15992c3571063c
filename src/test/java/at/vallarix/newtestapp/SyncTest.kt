/*
 * Robolectric tests of the project overview's sync. The first start downloads all objects and then
 * the users. Later starts upload queued reports and fetch only what changed since the timestamps
 * stored per object type. Failures keep data queued, get logged and still end the loading wait.
 * The service's savedObjects and logs show what reached it, and local repositories show what was
 * stored.
 */
package at.vallarix.newtestapp

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.BaseObject
import at.vallarix.newtestapp.Classes.ConstructionDiary
import at.vallarix.newtestapp.Classes.ConstructionDiaryReport
import at.vallarix.newtestapp.Classes.CubeUser
import at.vallarix.newtestapp.Classes.Errorlog
import at.vallarix.newtestapp.Classes.Khttp
import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.params
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest : OverviewBase() {
    /**
     * Prefix of the settings keys that hold each type's last fetch time; a full key is this
     * prefix, the type name and .Since.
     */
    val since = "constructionDiary.getObjectsModifiedSince"
    val types = listOf(params.Enumeration(), params.Project(), params.Address(), params.ConstructionDiary(), params.ConstructionDiaryReport())

    @Test fun firstStartDownloadsAllObjectsThenTheUsers() {
        // The activity is only created and started, so the loading indicator can be checked while
        // the download is still running.
        val started = Robolectric.buildActivity(project_overview::class.java, Intent().putExtra("USER", Session.user)).create().start()
        assertEquals(View.VISIBLE, started.get().requireViewById<View>(R.id.loadqb).visibility)
        // The remaining lifecycle steps run before waitForSync waits for the download to end.
        val a = started.postCreate(null).resume().visible().get()
        waitForSync()
        assertEquals(View.INVISIBLE, a.requireViewById<View>(R.id.loadqb).visibility)
        assertEquals(View.INVISIBLE, a.requireViewById<View>(R.id.qube_view).visibility)
        assertEquals(listOf("Brücke Mühlbach", "Schule Am Anger", "Wohnanlage Lindenhof"), rows(a))
        assertEquals(listOf("Polier", "Facharbeiter", "Hilfsarbeiter"),
            Enumeration.getAllEnumerations(ctx, "SolIT.Data.Construction.ConstructionDiaryReportWorkers.Qualification").map { it.label })
        assertEquals(listOf("Haus A", "Haus B"), Project.getConntectedAddresses(ctx, refID("P-2024-001")).map { it.label })
        // After the first download only the P-2024-001 diary acts as a project diary.
        assertTrue(ConstructionDiary.actAsProject(ctx, refID("P-2024-001")))
        assertFalse(ConstructionDiary.actAsProject(ctx, refID("P-2024-002")))
        assertEquals(listOf("Franz Berger", "Anna Huber", "Josef Maier"), CubeUser.getAllUsers(ctx).map { it.Name })
    }

    @Test fun laterStartUploadsQueuedReportsAndFetchesWhatChanged() {
        // Opening and finishing the overview once performs the full first download before the
        // scenario is set up.
        openOverview().finish()
        val report = saveReport("P-2024-003", today, queued = true)
        // as if the last sync was before the server's June 2024 changes; the school's diary then acted as project diary
        types.forEach { getSettingsRepository(ctx).save(Settings("$since$it.Since", "1710000000")) }
        // A local diary marked as project diary; the changes from the service are expected to
        // replace it, which the actAsProject check below confirms.
        ConstructionDiary().apply { ID = 4003; refID = BaseObject.getRefID(ctx, 4003); ProjectRefID = refID("P-2024-003")
            Configuration = """{"ActAsProjectDiary":"true"}""" }.save(ctx)

        startOverview()
        // The diary timestamp changing is taken as the sign that the fetch of changes has
        // finished.
        waitUntil { getSettingsRepository(ctx).getValue("$since${params.ConstructionDiary()}.Since", "") != "1710000000" }
        val sent = service.savedObjects.single()
        assertEquals(2003L, sent["Project"].asLong)
        assertEquals(sent["ID"].asLong, BaseObject.getID(ctx, report.refID))
        // After a successful upload the report leaves the sync queue.
        assertTrue(ConstructionDiaryReport.getDataForSync(ctx).isEmpty())
        assertFalse(ConstructionDiary.actAsProject(ctx, refID("P-2024-003")))
        assertEquals(3, Project.getAllProjects(ctx).size)
    }

    @Test fun reportStaysQueuedWhenTheUploadFails() {
        openOverview().finish()
        val report = saveReport("P-2024-002", today, queued = true)
        // With the service stopped the post fails; the report must stay queued and the failure be
        // logged.
        service.stop()
        startOverview()
        // A failed sync changes no timestamp, so the test waits for the sync thread's flag
        // instead.
        waitUntil { !project_overview.syncthreadrunning }
        assertEquals(listOf(report.refID), ConstructionDiaryReport.getDataForSync(ctx))
        assertTrue(Errorlog.getAll(ctx).any { it.CONTEXT == "Khttp/post/catch" })
    }

    @Test fun firstStartWithTheServiceDownLogsTheErrorAndEndsTheWait() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from any thread are collected, so a crash of the background download fails
        // the test instead of going unseen; finally restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            service.stop()
            val a = openOverview()
            assertEquals(View.INVISIBLE, a.requireViewById<View>(R.id.loadqb).visibility)
            assertTrue(Errorlog.getAll(ctx).any { it.CONTEXT == "Khttp/get/onError" })
            assertEquals(listOf<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test fun firstStartWhoseRequestTheServiceRefusesEndsTheWait() {
        // The service rejects this token; the overview must stop waiting all the same.
        Session.token = "abgelaufen"
        val a = openOverview()
        assertEquals(View.INVISIBLE, a.requireViewById<View>(R.id.loadqb).visibility)
        assertTrue(service.logs.any { it["text"].asString.contains("invalid token") })
    }

    @Test fun activityWithOnlyEquipmentIsUploaded() {
        openOverview().finish()
        val report = ConstructionDiaryReport(ctx, refID("P-2024-002"))
        // Only equipment is set, with no description and no workers, and the activity must still
        // be sent.
        report.activities.first().equipment = "Kran"
        report.setQueueForSync()
        report.save(ctx)
        openOverview()
        val activity = service.savedObjects.single()["Activities"].asJsonArray.single().asJsonObject
        assertEquals(listOf(report.activities.first().AddressID, "Kran"), listOf(activity["Address"].asLong, activity["Equipment"].asString))
    }

    @Test fun errorLogIsSentOrKeptWhileOffline() {
        Errorlog.insert(ctx, Errorlog("2024-01-01 10:00:00:0", "Error", "earlier", "stored"))
        // Online, errorlog sends the new entry and then the stored one, and empties the local log.
        Khttp.errorlog(ctx, "Error", "SyncTest", "sent")
        assertEquals(listOf("sent", "stored"), service.logs.map { it["text"].asString })
        assertTrue(Errorlog.getAll(ctx).isEmpty())

        // Without an active network the entry is kept locally and nothing is sent, so the service
        // still has 2 logs.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Khttp.errorlog(ctx, "Error", "SyncTest", "kept")
        assertEquals(2, service.logs.size)
        assertEquals(listOf("kept"), Errorlog.getAll(ctx).map { it.TEXT })
    }
}
