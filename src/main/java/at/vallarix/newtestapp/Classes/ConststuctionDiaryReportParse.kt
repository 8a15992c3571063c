/*
 * Converts construction diary reports between the app's ConstructionDiaryReport objects and the
 * server's JSON form. toJson copies one report into this object's fields, and Gson then serializes
 * the object as the only entry of "params" in a base.saveObjects request. That request is written
 * to json.txt in the app's files directory, and the caller gets the file path back. fromJson works
 * the other way: it finds or creates the local report for the server ID, then merges scalars,
 * visitor checks, activity workers and folders into it, matching rows by address, qualification
 * and folder IDs. toJson only ever appends to Receivers and Activities, so each call starts from a
 * fresh instance.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context

import at.vallarix.newtestapp.Classes.Utils.encodeFile
import at.vallarix.newtestapp.Classes.Utils.getStringDateFromUnix
import at.vallarix.newtestapp.getSettingsRepository

import com.google.gson.Gson

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.OutputStreamWriter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each property name is also the JSON key the server receives, because Gson writes every field of
 * this object under its own name.
 */
class ConststuctionDiaryReportParse {

    var ID: Long = 0
    var RefId: Long = 0
    var UID: String = ""

    /**
     * This is sent as the object's "Type" key, just like the data fields below.
     */
    var Type = "SolIT.Data.Construction.ConstructionDiaryReport"
    var Weather = 0
    var StartTime: Long = 0
    var EndTime: Long = 0
    var Temperature = 0
    var Project: Long = 0
    /**
     * Only the IDs of visitors that are checked in the report.
     */
    var Visitors: List<Long> = listOf()
    var Receivers: MutableList<Long> = mutableListOf()
    var SpecialIncidents: String = ""
    var AdditionalVisitors: String = ""

    /**
     * Each map is one activity or folder, keyed by the property names expected in the request.
     * toJson builds them so that rows left empty can be left out.
     */
    var Activities: MutableList<MutableMap<String, Any?>> = mutableListOf()
    var Folders: MutableList<MutableMap<String, Any?>> = mutableListOf()

    /**
     * Returns the path of json.txt, not the JSON text. The caller reads the request body from that
     * file.
     */
    fun toJson(ctx: Context, constructionDiaryReport: ConstructionDiaryReport): String {
        var ret = ""
        constructionDiaryReport.let { diary: ConstructionDiaryReport ->
            ID = diary.ID
            RefId = diary.refID
            UID = diary.UID
            Weather = diary.weather
            StartTime = diary.startTime
            EndTime = diary.endTime
            Temperature = diary.temperature
            Project = diary.ProjectID
            // getCheckedIDs gives the IDs of the ticked visitor rows only.
            Visitors = diary.visitors.getCheckedIDs()
            val settingsRepository = getSettingsRepository(ctx)
            var receiverString = settingsRepository.getValue("Receivers", "")
            // Blank pieces are skipped, so an unset setting ("") adds no receiver. "3, 7" gives 3
            // and 7 after trimming.
            receiverString.split(',').forEach { receiverId: String ->
                if (receiverId.isNotBlank()) {
                    Receivers.add(receiverId.trim().toLong())
                }
            }
            SpecialIncidents = diary.specialIncidents
            // The additional-visitors text is blanked when it still equals "Sonstige...", so that
            // label is never sent as a visitor name.
            AdditionalVisitors = if (diary.visitors.getAdditionalVisitors() != "Sonstige...") diary.visitors.getAdditionalVisitors() else ""

            diary.activities.forEach { activity: ConstructionDiaryReportActivity ->
                if (activity.Workers.hasCheckedWorkers() || activity.description.isNotEmpty() || activity.equipment.isNotEmpty()) {
                    val newActivity = mutableMapOf<String, Any?>(
                            "ID" to activity.ID,
                            "UID" to activity.UID,
                            "RefId" to activity.refID,
                            "Address" to activity.AddressID,
                            "Description" to activity.description,
                            "Equipment" to activity.equipment
                    )
                    var workers = mutableListOf<MutableMap<String, Any?>>()
                    activity.Workers.forEach { worker: ConstructionDiaryReportWorkers ->
                        if (worker.numberOfWorkers > 0) {
                            val newWorker = mutableMapOf<String, Any?>(
                                    "ID" to worker.ID,
                                    "UID" to worker.UID,
                                    "Type" to "SolIT.Data.Construction.ConstructionDiaryReportWorkers",
                                    "Qualification" to BaseObject.getID(ctx, worker.QualificationRefID),
                                    "NumberOfWorkers" to worker.numberOfWorkers,
                                    "RefId" to worker.refID
                            )
                            workers.add(newWorker)
                        }
                    }
                    // The "Workers" key is present only when at least one worker row survived the
                    // filter.
                    if (workers.isNotEmpty())
                        newActivity["Workers"] = workers
                    Activities.add(newActivity)
                }
            }

            diary.mediaPackages.forEach { mediaPackage: MediaPackage ->
                if(mediaPackage.ID == 0L) {
                    val newMediaPackage = mutableMapOf<String, Any?>(
                            "ID" to mediaPackage.ID,
                            "UID" to mediaPackage.UID,
                            "Type" to "SolIT.Data.Base.Folder",
                            "RefId" to mediaPackage.refID,
                            "Description" to mediaPackage.description
                    )
                    var folderData = mutableListOf<MutableMap<String, Any?>>()
                    mediaPackage.items.forEach { mediaItem: MediaItem ->
                        val newMediaItem = mutableMapOf<String, Any?>(
                                "ID" to mediaItem.ID,
                                "UID" to mediaItem.UID,
                                "RefId" to mediaItem.refID,
                                "Type" to "SolIT.Data.Dms.Document"
                        )
                        // MimeType and Binary are added only when the item has a type or a file.
                        // Binary holds the file contents as returned by encodeFile.
                        mediaItem.type?.let { newMediaItem["MimeType"] = it.type }
                        mediaItem.file?.let { newMediaItem["Binary"] = encodeFile(File(it)) }
                        folderData.add(newMediaItem)
                    }
                    newMediaPackage["Data"] = folderData
                    Folders.add(newMediaPackage)
                }
            }
            // The first folder collected above is not sent when it holds no media, as load()'s
            // empty package at index 0 does. This call is outside the try block below.
            if (Folders.isNotEmpty() && (Folders[0]["Data"] as List<*>).isEmpty()) Folders.removeAt(0)


            var gson = Gson()
            val file = File(ctx.filesDir, "json.txt")

            try{

                // The file is written in three steps: this FileWriter overwrites it with the
                // request header, the Gson body is appended, then "]}" is appended. Together they
                // give {"action": ..., "params":[<this object>]}.
                val fileWriter = FileWriter(file, false)
                // The line break and indentation inside this string fall between JSON tokens, so
                // the header still parses.
                val beginnig = """{"action": "base.saveObjects","appKey": "YOUR_APP_KEY","token": "${Session.token}",
            "appVersion": "0.9","params":[""".trimIndent()
                fileWriter.write(beginnig)
                fileWriter.close()

                // The stream is opened in append mode, so the header written above is kept.
                val fos = FileOutputStream(file, true)
                val bos = BufferedOutputStream(fos, 64*1024)
                // use flushes and closes the writer, and with it the buffered stream, before "]}"
                // is appended. Otherwise up to 64 KB of the body could still sit in the buffer and
                // land after the closing bracket.
                OutputStreamWriter(bos).use { writer: OutputStreamWriter ->
                    gson.toJson(this, writer)
                }
                bos.close()
                fos.close()
                val closingWriter = FileWriter(file, true)
                closingWriter.write("]}")
                closingWriter.close()

            }
            catch (e: Exception){
                // On any failure the error is only logged. The path below is returned anyway, so
                // the file may hold a partial request.
                Khttp.errorlog(ctx, "Error", "ConststuctionDiaryReportParse/toJson/catch", e.message.toString())

            }
            ret = file.path
        }
        return ret
    }

    companion object {
        /**
         * Any missing key makes json.get throw, and any non-numeric ID or count makes toLong or
         * toInt throw. Neither is caught here.
         */
        fun fromJson(ctx: Context, json: JSONObject): ConstructionDiaryReport {
            // A ref ID of 0 means no local copy of this server report exists yet. In that case a
            // new report is built and tied to its diary and project; otherwise the stored one is
            // loaded and overwritten.
            var refId = BaseObject.getRefID(ctx, json.get("ID").toString().toLong())
            val ret: ConstructionDiaryReport =
                if (refId==0L) {
                    var newReport=ConstructionDiaryReport()
                    newReport.ConstructionDiaryRefID = BaseObject.getRefID(ctx, json.get("ConstructionDiary.ID").toString().toLong())
                    newReport.ProjectRefID = ConstructionDiary.getProjectRefId(ctx, newReport.ConstructionDiaryRefID)
                    newReport.ProjectID = BaseObject.getID(ctx,newReport.ProjectRefID)
                    // initialize fills the visitor and activity rows. The JSON below is matched
                    // against these rows and never adds any of its own.
                    newReport.visitors.initialize(ctx)
                    newReport.activities.initialize(ctx)
                    newReport
                }
                else{
                    ConstructionDiaryReport.load(ctx, refId)
                }

            ret.ID = json.get("ID").toString().toLong()
            ret.UID = json.get("UID").toString()
            ret.type = json.get("Type").toString()
            ret.label = json.get("Label").toString()
            ret.weather= json.get("Weather").toString().toInt()
            ret.startTime = json.get("StartTime").toString().toLong()
            ret.ReportDate = getStringDateFromUnix(ret.startTime)
            ret.endTime = json.get("EndTime").toString().toLong()
            ret.temperature = json.get("Temperature").toString().toInt()
            ret.AdditionalVisitors = json.get("AdditionalVisitors").toString()
            ret.specialIncidents = json.get("SpecialIncidents").toString()

            // "[12, 15]" becomes "12, 15" and splits on both separators into "12", "" and "15".
            // The empty piece matches no visitor ID.
            val visitors = json.get("Visitors").toString().replace("[","").replace("]","").split(",", " ")
            // Every visitor row is set explicitly, so visitors missing from the server list get
            // unchecked.
            ret.visitors.forEach { visitor: ConstructionDiaryReportVisitor ->
                visitor.checked = visitor.ID.toString() in visitors
            }
            // Eventuellen eingabezeile mit namen der zusätzlichen besucher befüllen
            if (ret.visitors.isNotEmpty()) ret.visitors[ret.visitors.size-1].label = json.get("AdditionalVisitors").toString()
            
            val activities = JSONArray(json.get("Activities").toString())
            // For an empty array the range 0..-1 is empty, so no activity is read.
            for (activityid in 0..activities.length()-1) {
                var activity = activities.getJSONObject(activityid)
                val addressID = activity.get("Address").toString().toLong()
                // Server activities are matched to the local rows by address ID. An activity whose
                // address has no local row is ignored.
                ret.activities.forEach { ra:ConstructionDiaryReportActivity ->
                    if (ra.AddressID == addressID) {
                        ra.ID = activity.get("ID").toString().toLong()
                        ra.UID = activity.get("UID").toString()
                        ra.label = activity.get("Label").toString()
                        ra.description = activity.get("Description").toString()
                        ra.equipment = activity.get("Equipment").toString()

                        val workers = JSONArray(activity.get("Workers").toString())
                        for (workerid in 0..workers.length()-1) {
                            val worker = workers.getJSONObject(workerid)
                            // Workers whose qualification is unknown locally (ref ID 0) are
                            // skipped. The others update the worker row with the same
                            // qualification.
                            val qualificationRefID = BaseObject.getRefID(ctx, worker.get("Qualification").toString().toLong())
                            if (qualificationRefID>0) ra.Workers.forEach { rw : ConstructionDiaryReportWorkers ->
                                if (rw.QualificationRefID == qualificationRefID){
                                    rw.ID = worker.get("ID").toString().toLong()
                                    rw.UID = worker.get("UID").toString()
                                    rw.label = worker.get("Label").toString()
                                    rw.numberOfWorkers = worker.get("NumberOfWorkers").toString().toInt()
                                }
                            }
                        }
                    }
                }
            }

            val folders = JSONArray(json.get("Folders").toString())
            // Collects every folder ID in the response. Local packages missing from this list are
            // deleted afterwards.
            val folderIds : MutableList<Long> = mutableListOf()
            for (folderid in 0..folders.length()-1) {
                var folder = folders.getJSONObject(folderid)
                val folderId = folder.get("ID").toString().toLong()
                folderIds.add(folderId)
                // For a known folder, the package with the same ID is updated; when none is found,
                // the lookup yields null and the folder is skipped. An unknown folder gets a new
                // package appended to the report.
                var mediaPackage = if (BaseObject.getRefID(ctx,folderId) != 0L) {
                    ret.mediaPackages.firstOrNull { eachMediaPackage : MediaPackage -> eachMediaPackage.ID == folderId }
                } else {
                    var mediaPackage = MediaPackage(ret)
                    ret.mediaPackages.add(mediaPackage)
                    mediaPackage
                }
                mediaPackage?.let { mediaPackage: MediaPackage ->
                    mediaPackage.ID = folder.get("ID").toString().toLong()
                    mediaPackage.UID = folder.get("UID").toString()
                    mediaPackage.label = folder.get("Label").toString()
                    // Same bracket stripping and splitting as for visitors.
                    val media = folder.get("Media").toString().replace("[","").replace("]","").split(",", " ")
                    if (media.isNotEmpty()){
                        media.forEach{ mediaId:String ->
                            if ((mediaId.length > 0) && (BaseObject.getRefID(ctx, mediaId.toLong()) == 0L)) {
                                var item = MediaItem(mediaPackage)
                                item.ID = mediaId.toLong()
                                mediaPackage.items.add(item)
                            }
                        }
                    }
                }
            }
            // Any package whose ID the server no longer lists is removed from the report and
            // deleted locally.
            ret.mediaPackages.IDs.forEach {
                if (!(it in folderIds)) {
                    val mediaPackageToDelete:MediaPackage? = ret.mediaPackages.firstOrNull { mediaPackage:MediaPackage -> mediaPackage.ID == it }
                    mediaPackageToDelete?.let { ret.mediaPackages.remove(it) }
                    mediaPackageToDelete?.delete(ctx)
                }
            }
            return ret
        }

    }
}
