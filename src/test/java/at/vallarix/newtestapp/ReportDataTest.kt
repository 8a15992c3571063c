/*
 * Robolectric tests for a construction diary report: saving and reloading it locally, building it
 * from and sending it to the web service, and keeping settings, objects and users apart per user
 * database. setUp resets the app's static state and sets the session user. Most tests then call
 * download, which keeps the started service so tearDown can stop it, logs in, and fetches the
 * projects, addresses, enumerations and users the reports refer to. Reports go out through
 * ConststuctionDiaryReportParse.toJson, which writes a file and returns its path, and Khttp.post.
 * The service's savedObjects then show exactly what arrived.
 */
package at.vallarix.newtestapp

import android.app.Application
import org.robolectric.RuntimeEnvironment
import at.vallarix.newtestapp.Classes.*
import at.vallarix.newtestapp.Classes.Utils.urlCompleter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webservice.WebService
import java.io.File
import java.util.Base64

/** Jobs 21 (report to the service's JSON and back) and 23 (settings, objects, users per user database). */
@RunWith(RobolectricTestRunner::class)
class ReportDataTest {
    /**
     * Robolectric's application is the Context for every repository, object and report call.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that never call download, so tearDown has nothing to stop there.
     */
    private var service: WebService? = null

    /**
     * The reset blanks Session.user, so the user must be set after it, not before.
     */
    @Before fun setUp() { resetAppState(); Session.user = "bauleiter" }

    @After fun tearDown() { service?.stop() }

    /** Logs in and downloads the service's objects as the first start does. */
    private fun download(): WebService = startService().also {
        // Kept before the login, so tearDown stops the service even if loginAndDownload throws.
        service = it
        loginAndDownload(app, it)
    }

    @Test
    fun savedReportLoadsAgainAndUploadsAsTheServiceExpects() {
        val service = download()
        // Stored with a comma and a space; the upload check below expects the array [5001,5003].
        getSettingsRepository(app).save(Settings("Receivers", "5001, 5003"))
        val photo = File(app.filesDir, "photo.jpg").apply { writeText("jpeg bytes") }
        // getRefID turns the project's server ID 2001 into its local refID; the upload sends 2001
        // again as Project.
        val report = ConstructionDiaryReport(app, BaseObject.getRefID(app, 2001))
        report.temperature = 21
        report.specialIncidents = "Kran defekt"
        // Checking the Architekt entry should give its server ID 1012 from getCheckedIDs after
        // loading.
        report.visitors.first { it.label == "Architekt" }.checked = true
        // Relabelling the last entry enters a free-text visitor, read back by
        // getAdditionalVisitors and sent as AdditionalVisitors.
        report.visitors.last().label = "Prüfer"
        report.activities.first { it.label == "Haus B" }.apply {
            description = "Mauern"
            // Only this worker gets a count, and the upload expects a single worker, so workers
            // left at zero are not sent.
            Workers.first { it.label == "Facharbeiter" }.numberOfWorkers = 3
        }
        report.mediaPackages.AddMediaItem(photo.path, MediaItem.Type.image, null)
        report.mediaPackages[0].description = "Rohbau"
        // saved as Abschluss saves it
        Diary.constructionDiaryReport = report
        // Once the first package can be committed, an empty one is appended after it. The loaded
        // report may therefore hold more than one package, which is why Rohbau is found by its
        // description.
        if (report.mediaPackages.canCommitFirstMediaPackage()) report.mediaPackages.addEmptyMediaPackage()
        // Queues the report, so getDataForSync lists its refID once it is saved.
        report.setQueueForSync()
        report.save(app)

        val loaded = ConstructionDiaryReport.load(app, report.refID)
        assertEquals(listOf(report.refID), ConstructionDiaryReport.getDataForSync(app))
        assertEquals(21, loaded.temperature)
        assertEquals("Kran defekt", loaded.specialIncidents)
        assertEquals(listOf(1012L), loaded.visitors.getCheckedIDs())
        assertEquals("Prüfer", loaded.visitors.getAdditionalVisitors())
        // Activities are matched by address: 3002 is the address labelled Haus B above.
        val activity = loaded.activities.first { it.AddressID == 3002L }
        assertEquals("Mauern", activity.description)
        assertEquals(3, activity.Workers.first { it.label == "Facharbeiter" }.numberOfWorkers)
        val pkg = loaded.mediaPackages.first { it.description == "Rohbau" }
        assertEquals(photo.absolutePath, pkg.items.single().file)

        // uploaded as the sync on start uploads it
        val path = ConststuctionDiaryReportParse().toJson(app, loaded)
        assertTrue(Khttp.post(app, path))
        // single() also proves that the report went up exactly once.
        val sent = service.savedObjects.single()
        assertEquals(2001L, sent["Project"].asLong)
        assertEquals("[1012]", sent["Visitors"].toString())
        assertEquals("[5001,5003]", sent["Receivers"].toString())
        assertEquals("Prüfer", sent["AdditionalVisitors"].asString)
        val sentActivity = sent["Activities"].asJsonArray.single().asJsonObject
        assertEquals(3002L, sentActivity["Address"].asLong)
        val worker = sentActivity["Workers"].asJsonArray.single().asJsonObject
        // Facharbeiter is sent as qualification ID 1002 with its count of 3.
        assertEquals(listOf(1002L, 3L), listOf(worker["Qualification"].asLong, worker["NumberOfWorkers"].asLong))
        val folder = sent["Folders"].asJsonArray.single().asJsonObject
        assertEquals("Rohbau", folder["Description"].asString)
        val media = folder["Data"].asJsonArray.single().asJsonObject
        assertEquals("image/jpeg", media["MimeType"].asString)
        // The photo is sent inline as Base64. The MIME decoder also accepts line breaks, so the
        // check holds however the sender wraps the encoding.
        assertEquals("jpeg bytes", String(Base64.getMimeDecoder().decode(media["Binary"].asString)))
        // the IDs the service issued are written back
        assertEquals(sent["ID"].asLong, BaseObject.getID(app, loaded.refID))
        assertEquals(folder["ID"].asLong, BaseObject.getID(app, pkg.refID))
    }

    @Test
    fun loadSkipsWhatItCannotMatch() {
        download()
        // An unknown refID does not throw; load gives a report whose refID is 0.
        assertEquals(0L, ConstructionDiaryReport.load(app, 999).refID)
        val report = ConstructionDiaryReport(app, BaseObject.getRefID(app, 2001))
        // This is the only worker count stored for Haus B.
        report.activities.first { it.label == "Haus B" }.Workers.first { it.label == "Polier" }.numberOfWorkers = 2
        report.save(app)
        // the qualification leaves the workers' namespace, so its stored worker row has no counterpart
        val namespace = "SolIT.Data.Construction.ConstructionDiaryReportWorkers.Qualification"
        Enumeration.getAllEnumerations(app, namespace).first { it.label == "Polier" }.apply { Namespace = "alt"; save(app) }
        val loaded = ConstructionDiaryReport.load(app, report.refID)
        // Two workers remain, both at 0, so the stored count of 2 is applied to none of them.
        assertEquals(listOf(0, 0), loaded.activities.first { it.label == "Haus B" }.Workers.map { it.numberOfWorkers })
    }

    @Test
    fun newReportKeepsAndSendsItsFirstPackage() {
        val service = download()
        val report = ConstructionDiaryReport(app, BaseObject.getRefID(app, 2002))
        // Even a report that was never saved can be written out.
        assertTrue(File(ConststuctionDiaryReportParse().toJson(app, report)).exists())
        val photo = File(app.filesDir, "photo.jpg").apply { writeText("jpeg bytes") }
        report.mediaPackages.AddMediaItem(photo.path, MediaItem.Type.image, null)
        // No empty package is appended this time, yet the first package and its photo must still
        // survive saving and loading.
        report.save(app)
        assertEquals(listOf(photo.path), ConstructionDiaryReport.load(app, report.refID).mediaPackages.flatMap { it.items }.map { it.file })
        assertTrue(Khttp.post(app, ConststuctionDiaryReportParse().toJson(app, report)))
        assertEquals(1, service.savedObjects.single()["Folders"].asJsonArray.size())
    }

    @Test
    fun reportFromTheServiceIsBuiltForItsProject() {
        download()
        // Service-side JSON names its diary by ConstructionDiary.ID and its media only by ID, so
        // fromJson has to resolve them.
        val json = JSONObject("""{"ID": 9001, "UID": "r", "Type": "SolIT.Data.Construction.ConstructionDiaryReport",
            "Label": "Bericht", "ConstructionDiary.ID": 4002, "Weather": 1, "StartTime": 1717416000,
            "EndTime": 1717430400, "Temperature": 18, "AdditionalVisitors": "Prüfer", "SpecialIncidents": "",
            "Visitors": [1011], "Activities": [{"ID": 9002, "UID": "a", "Label": "Widerlager Nord",
            "Address": 3003, "Description": "Schalung", "Equipment": "Kran", "Workers": [{"ID": 9003,
            "UID": "w", "Label": "Polier", "Qualification": 1001, "NumberOfWorkers": 2}]}],
            "Folders": [{"ID": 9004, "UID": "f", "Label": "Fotos", "Media": [9005, 9006]}]}""")
        // Diary 4002 is resolved to its project, whose server ID is expected to be 2002.
        val report = ConststuctionDiaryReportParse.fromJson(app, json)
        assertEquals(2002L, report.ProjectID)
        assertEquals("2024-06-03", report.ReportDate)
        assertEquals(listOf(1011L), report.visitors.getCheckedIDs())
        assertEquals("Prüfer", report.visitors.getAdditionalVisitors())
        val activity = report.activities.single()
        assertEquals(listOf("Schalung", "Kran"), listOf(activity.description, activity.equipment))
        assertEquals(2, activity.Workers.first { it.label == "Polier" }.numberOfWorkers)
        // The folder's Media IDs become the items of a single package, in the given order.
        assertEquals(listOf(9005L, 9006L), report.mediaPackages.single().items.map { it.ID })
    }

    @Test
    fun settingsObjectsAndUsersStayInTheUsersOwnDatabase() {
        val settings = getSettingsRepository(app)
        settings.save(Settings("Receivers", "5001"))
        // A second save under the same key replaces the value, as the later check for 5001, 5002
        // shows.
        settings.save(Settings("Receivers", "5001, 5002"))
        User.insert(app, User("bauleiter", "hash", "token"))
        User.insert(app, User("polier", "hash2", "token2"))
        // update replaces the hash and token of an existing user, matched by name.
        User.update(app, User("bauleiter", "hash3", "token3"))
        User.setStayLogged(app, "bauleiter")
        CubeUser(5001, 0, "u", "Berger Franz", "Franz Berger").save(app)

        // Switching the session user switches to that user's database, where none of the data
        // above exists.
        Session.user = "polier"
        var threadSees = listOf<String>()
        // userThread runs the block for the named user; join makes sure threadSees is set before
        // the check, which shows that the thread reads the first user's data while the session
        // belongs to polier.
        userThread(name = "bauleiter") { threadSees = CubeUser.getAllUsers(app).map { it.Name } }.join()
        assertEquals(listOf("Franz Berger"), threadSees)
        assertEquals("-", settings.getValue("Receivers", "-"))
        // Both users were inserted into the first user's database, so polier's own database knows
        // neither.
        assertFalse(User.exists(app, "bauleiter"))
        assertNull(User.isStayLogged(app))
        assertEquals(0, CubeUser.getAllUsers(app).size)

        Session.user = "bauleiter"
        assertEquals("5001, 5002", settings.getValue("Receivers", "-"))
        assertTrue(User.exists(app, "bauleiter"))
        assertTrue(User.exists(app, "polier"))
        assertEquals("bauleiter", User.isStayLogged(app)?.USER)
        assertEquals(listOf("Franz Berger"), CubeUser.getAllUsers(app).map { it.Name })
    }

    @Test
    fun objectsTakeTheNextRefIdAndAreFoundByTheirServerId() {
        // RefIDs are local and count up from 1 in a fresh database, whatever the server IDs are.
        val polier = Enumeration(1001, 0, "u1", "Polier", "ns").apply { save(app) }
        val helper = Enumeration(1003, 0, "u3", "Hilfsarbeiter", "ns").apply { Value = "HA"; save(app) }
        assertEquals(listOf(1L, 2L), listOf(polier.refID, helper.refID))
        assertEquals(2L, BaseObject.getRefID(app, 1003))
        // A server ID that no stored object has gives 0.
        assertEquals(0L, BaseObject.getRefID(app, 9999))
        helper.label = "Helfer"
        // Saving an object that already has a refID updates its row, so the namespace still lists
        // two entries.
        helper.save(app)
        assertEquals(listOf("Polier", "Helfer"), Enumeration.getAllEnumerations(app, "ns").map { it.label })
        assertEquals("HA", Enumeration.getAllEnumerations(app, "ns").last().Value)
        assertEquals(1003L, BaseObject.getID(app, 2))
    }
}
