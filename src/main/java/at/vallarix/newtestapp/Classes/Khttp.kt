/*
 * Talks to one server endpoint, taken from the "url" setting, and copies its answers into the
 * local database. Every request except the file upload is a JSON envelope with an action name, app
 * key, app version and the token in Session.token. Login sets that token, so it must run before
 * get, userdata and getusers. Responses pass three checks: HTTP 200, an outer success flag, and
 * for most actions a success flag inside data. Most failures go to errorlog, which sends them
 * along with every locally queued Errorlog record, or queues them when sending fails.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import android.os.Environment
import android.os.StrictMode
import at.vallarix.newtestapp.Address
import at.vallarix.newtestapp.Classes.Utils.decodeFile
import at.vallarix.newtestapp.Classes.Utils.getErrorDateTime
import at.vallarix.newtestapp.Classes.Utils.internetAvailable
import at.vallarix.newtestapp.Connection
import at.vallarix.newtestapp.Enumeration
import at.vallarix.newtestapp.Project
import at.vallarix.newtestapp.Settings
import at.vallarix.newtestapp.getSettingsRepository
import at.vallarix.newtestapp.project_overview
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.jetbrains.anko.db.update
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * All members live in the companion object, so callers use Khttp.post(...), Khttp.login(...) and
 * so on, and share the StrictMode setup below.
 */
class Khttp {
    companion object {
        var allow = StrictMode.ThreadPolicy.Builder().permitNetwork().build()
        /**
         * The companion's initializer runs on whichever thread first touches Khttp. It applies a
         * policy there that permits network access, so the blocking khttp.post calls below don't
         * trigger a StrictMode network violation on that thread.
         */
        val allowed = StrictMode.setThreadPolicy(allow)
        /**
         * Only this exact code counts as success. Any other status, including other 2xx codes,
         * takes the failure branch.
         */
        val HTTP_OK = 200
        /**
         * Success flags are compared by their text, so both a JSON boolean true and the string
         * "true" pass.
         */
        val TRUE = "true"
        /**
         * Uploads a file and writes the server-assigned ID and UID back into the matching
         * BASEOBJECT rows. Returns true only when the server answered 200 and every row update ran
         * without an exception.
         */
        fun post(ctx: Context, filepath: String): Boolean {
            try {
                val file = File(filepath)
                // The file is sent as the raw request body. The timeout is in seconds, so this
                // call can block the calling thread for up to 400 s.
                val callback = khttp.post(getSettingsRepository(ctx).getValue("url", ""), data = file, timeout = 400.0)
                if (callback.statusCode == HTTP_OK) {
                    val res = callback.jsonObject
                    // data arrives as text holding an object whose result field is an array of
                    // items carrying ID, UID and RefId.
                    val data = JSONObject(res.get("data").toString()).get("result")
                    val array = JSONArray(data.toString())
                    // For an empty result the range is 0..-1, so the loop does not run and the
                    // method still returns true.
                    for (i in 0..array.length() - 1) {
                        val item = array.getJSONObject(i)
                        ctx.database.use {
                            // For example, the item {ID: 42, UID: "x1", RefId: 7} sets ID=42 and
                            // UID='x1' on the row whose RefID is 7. Rows are matched by the local
                            // RefID because the server ID is what is being assigned.
                            update("BASEOBJECT", "ID" to item.get("ID").toString().toLong(), "UID" to item.get("UID").toString())
                                    .whereArgs("RefID = " + item.get("RefId").toString().toLong()).exec()
                        }
                    }
                    return true
                } else {
                    // Non-200 answers go through errorlog, which tries to send them at once.
                    // Exceptions in the catch below are only queued locally.
                    errorlog(ctx, "Error", "Khttp/post/http-statusCode", callback.text)
                    return false
                }
            } catch (err: Exception) {
                Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "Khttp/post/catch", err.message.toString()))
                return false
            }
        }

        /**
         * Starts an incremental sync for the given action. With an empty param it covers all five
         * object types; otherwise it covers only the named type. Returns at once; the response is
         * handled later on the async callback.
         */
        fun get(ctx: Context, action: String, param: String) {
            // The envelope is built as raw text and left open after "params":[ so that one of the
            // two branches below can add the entries and close both brackets.
            var data = """
            {
                "action": "$action",
                "appKey": "APP_KEY_PLACEHOLDER",
                "token": "${Session.token}",
                "appVersion": "0.9",
                "params":[
                """.trimIndent()

            if (param.isNullOrEmpty()) {
                // Each type keeps its own timestamp under the key action + type + ".Since". A type
                // that has never been synced is requested with since 0.
                val lastSyncProject = getSettingsRepository(ctx).getValue("$action${params.Project()}.Since", "0")
                val lastSyncAddress = getSettingsRepository(ctx).getValue("$action${params.Address()}.Since", "0")
                val lastSyncConstructionDiary = getSettingsRepository(ctx).getValue("$action${params.ConstructionDiary()}.Since", "0")
                val lastSyncConstructionDiaryReport = getSettingsRepository(ctx).getValue("$action${params.ConstructionDiaryReport()}.Since", "0")
                val lastSyncEnumeration = getSettingsRepository(ctx).getValue("$action${params.Enumeration()}.Since", "0")

                // since values go in without quotes, so stored timestamps must be valid JSON
                // literals, such as the numeric syncTS text saved after a sync.
                data += """
                      {
                          "type": "${params.Enumeration()}",
                          "since": $lastSyncEnumeration
                      },
                      {
                          "type": "${params.Project()}",
                          "since": $lastSyncProject
                      },
                      {
                          "type": "${params.Address()}",
                          "since": $lastSyncAddress
                      },
                      {
                          "type": "${params.ConstructionDiary()}",
                          "since": $lastSyncConstructionDiary
                      },
                      {
                          "type": "${params.ConstructionDiaryReport()}",
                          "since": $lastSyncConstructionDiaryReport
                      }
                      ]}
                      """.trimIndent()

            } else {
                // Single-type form: the same entry shape, with the timestamp looked up under
                // action + param + ".Since".
                data += """{
                          "type": "$param",
                          "since": ${getSettingsRepository(ctx).getValue("$action${param}.Since", "0")}
                      }
                      ]}""".trimIndent()
            }

            // The user is captured before the request, so both callbacks get the user as it was
            // when the request was sent, even if Session.user changes meanwhile.
            val username = Session.user
            try {
                // When offline, no request is sent and nothing below runs.
                if (internetAvailable(ctx)) {
                    // The async post returns immediately. onError gets the failure as its
                    // receiver, so message is the Throwable's message. The trailing lambda gets
                    // the response as this.
                    khttp.async.post(getSettingsRepository(ctx).getValue("url", ""), data = data, timeout = 60.0, onError = {
                        userThread(true, false, null, username) {
                            // Transport failures are only queued locally. The flag is cleared so
                            // code waiting on threadrunning can proceed.
                            Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "Khttp/get/onError", message.toString()))
                            project_overview.threadrunning = false
                        }
                    }) { val callback = this
                        userThread(true, false, null, username) {
                            if (callback.statusCode == HTTP_OK) {
                                val res = callback.jsonObject
                                if (res.get("success").toString() == TRUE) {
                                    try {

                                        if (res.has("data")) {
                                            val dataarray = JSONArray(res.get("data").toString())
                                            val gson: Gson = GsonBuilder().create()

                                            for (i in 0..dataarray.length() - 1) {
                                                val item: JSONObject = dataarray.getJSONObject(i)
                                                // the open database must belong to the logged-in user
                                                if (ctx.database.databaseName != Session.user) {
                                                    // Throwing aborts the remaining items and skips the
                                                    // timestamp updates below, because both sit in the
                                                    // same try. The error is queued by the catch further
                                                    // down.
                                                    throw Exception("ERRRRRROR")
                                                }
                                                // Type may arrive quoted, so surrounding quote
                                                // characters are stripped before comparing. For
                                                // example, "\"X\"" becomes X.
                                                val type = item.get("Type").toString().trim('"')
                                                if (type == params.Enumeration()) {
                                                    val enumeration = gson.fromJson(item.toString(), Enumeration::class.java)
                                                    // Looking up the local refID by server ID lets save
                                                    // attach the record to its existing local identity.
                                                    enumeration.refID = BaseObject.getRefID(ctx, enumeration.ID)
                                                    enumeration.save(ctx)
                                                } else if (type == params.Project()) {
                                                    //project
                                                    val project = gson.fromJson(item.toString(), Project::class.java)
                                                    // A JSON null reads back as the text "null", which
                                                    // is stored as an empty label instead.
                                                    project.ParentObjectLabel = (if (item.get("ParentObject.Label").toString() == "null") "" else item.get("ParentObject.Label").toString())
                                                    project.refID = BaseObject.getRefID(ctx, project.ID)
                                                    project.save(ctx)
                                                } else if (type == params.Address()) {
                                                    val address = gson.fromJson(item.toString(), Address::class.java)
                                                    address.refID = BaseObject.getRefID(ctx, address.ID)
                                                    address.save(ctx)
                                                    // connection to project
                                                    val projectID = item.get("Project").toString().toLong()
                                                    val projectRefID = BaseObject.getRefID(ctx, projectID)
                                                    if (!Connection.exists(ctx, projectRefID, address.refID)) {
                                                        val conn = Connection(projectRefID, address.refID)
                                                        conn.save(ctx)
                                                    }
                                                } else if (type == params.ConstructionDiary()) {
                                                    val projectID = item.get("Project.ID").toString().toLong()
                                                    val projectRefID = BaseObject.getRefID(ctx, projectID)
                                                    // Diaries whose project has no positive local refID
                                                    // are skipped, so they only come in once their
                                                    // project is present.
                                                    if (projectRefID > 0) {
                                                        val constructionDiary = gson.fromJson(item.toString(), ConstructionDiary::class.java)
                                                        constructionDiary.refID = BaseObject.getRefID(ctx, constructionDiary.ID)
                                                        constructionDiary.ProjectRefID = projectRefID
                                                        constructionDiary.save(ctx)
                                                    }
                                                } else if (type == params.ConstructionDiaryReport()) {
                                                    // reports are not stored
                                                }
                                            }

                                            // Timestamps advance only after every item was
                                            // processed and only when the response had data. An
                                            // empty param sets all five types to the same syncTS.
                                            // For example, syncTS 12345 becomes the since value
                                            // for each type on the next request.
                                            if (param == "") {
                                                val setting: MutableList<Settings> = mutableListOf()
                                                setting.add(Settings("$action${params.Project()}.Since", callback.jsonObject.get("syncTS").toString()))
                                                setting.add(Settings("$action${params.Address()}.Since", callback.jsonObject.get("syncTS").toString()))
                                                setting.add(Settings("$action${params.ConstructionDiary()}.Since", callback.jsonObject.get("syncTS").toString()))
                                                setting.add(Settings("$action${params.ConstructionDiaryReport()}.Since", callback.jsonObject.get("syncTS").toString()))
                                                setting.add(Settings("$action${params.Enumeration()}.Since", callback.jsonObject.get("syncTS").toString()))
                                                for (s in setting) {
                                                    getSettingsRepository(ctx).save(s)
                                                }
                                            } else {
                                                val setting = Settings("$action$param.Since", callback.jsonObject.get("syncTS").toString())
                                                getSettingsRepository(ctx).save(setting)
                                            }
                                        }
                                    } catch (err: Exception) {
                                        // Processing errors are only queued locally, not sent.
                                        Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "Khttp/get/Line137", err.message.toString()))
                                    }


                                } else {
                                    errorlog(ctx, "Error", "Khttp/login/response-success-false", res.toString())
                                }
                            } else {
                                errorlog(ctx, "Error", "Khttp/login/http-statusCode", callback.text)
                            }
                            // Any answer ends the wait, whether the objects were stored or not.
                            project_overview.threadrunning = false
                        }
                    }
                }
            } catch (err: Exception) {
                // This catch only covers work done before the async call returns; exceptions
                // inside the callbacks are handled there.
                errorlog(ctx, "Error", "Khttp/get/catch", err.message.toString())
            }
        }

        /**
         * Logs in synchronously. Returns a map with Success and Error, and adds Rejected=true only
         * when the server answered but refused the credentials. Callers can thus tell a refused
         * login from a transport or server failure.
         */
        fun login(ctx: Context, user: String, pwd: String): HashMap<String, Any> {
            try {
                // escape for the single-quoted request values
                val quotedUser = user.replace("\\", "\\\\").replace("'", "\\'")
                // Backslashes are doubled before quotes are escaped. In the other order, the
                // backslash added before a quote would be doubled too: a'b would become a\\'b
                // instead of a\'b.
                val quotedPwd = pwd.replace("\\", "\\\\").replace("'", "\\'")
                // This request has no token field, since the token is what it obtains.
                val data: String = """{ 'action': 'base.login','appKey': 'APP_KEY_PLACEHOLDER','appVersion': '0.9',
                    'params': {'username': '$quotedUser','password': '$quotedPwd'}}""".trimIndent()
                val callback = khttp.post(getSettingsRepository(ctx).getValue("url", ""), data = data)
                if (callback.statusCode == HTTP_OK) {
                    val res = callback.jsonObject
                    if (res.get("success").toString() == TRUE) {
                        val jobj = JSONObject(res.get("data").toString())
                        // The outer flag says the request was processed; this inner flag says the
                        // credentials were accepted.
                        if (jobj.get("success").toString() == TRUE) {
                            // Later requests read their token from Session.token, so it must be
                            // set before the other actions run.
                            Session.token = jobj.get("token").toString()
                            getSettingsRepository(ctx).save(Settings("lastUser", user))
                            // The local User row is created or refreshed with the password and the
                            // new token, so there is one row per user name.
                            if (User.exists(ctx, user)) {
                                User.update(ctx, User(user, pwd, Session.token))
                            } else {
                                User.insert(ctx, User(user, pwd, Session.token))
                            }
                            return hashMapOf("Success" to true, "Error" to "")
                        } else {
                            errorlog(ctx, "Error", "Khttp/login/data-success-false", jobj.toString())
                            return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen\n${jobj.get("msg")}", "Rejected" to true)
                        }
                    } else {
                        errorlog(ctx, "Error", "Khttp/login/response-success-false", res.toString())
                        return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen")
                    }
                } else {
                    errorlog(ctx, "Error", "Khttp/login/http-statusCode", callback.text)
                    // The HTTP status code is appended to the message shown to the caller.
                    return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen\n${callback.statusCode}")
                }
            } catch (err: Exception) {
                //error handling
                errorlog(ctx, "Error", "Khttp/login/catch", err.message.toString())
                return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen\n${err.message}")
            }
        }

        /**
         * Fetches the logged-in user's company name and picture, and updates the local USER row.
         * Needs a valid Session.token and runs synchronously.
         */
        fun userdata(ctx: Context) {
            try {
                var data = """{"action": "base.getUserData","appKey": "APP_KEY_PLACEHOLDER","token": "${Session.token}","appVersion": "0.9"}"""
                val callback = khttp.post(getSettingsRepository(ctx).getValue("url", ""), data = data)

                if (callback.statusCode == HTTP_OK) {
                    val res = callback.jsonObject
                    if (res.get("success").toString() == TRUE) {
                        // user ok
                        val jobj = JSONObject(res.get("data").toString())
                        if (jobj.get("success").toString() == TRUE) {
                            // jetzt sind alle Userdaten da,
                            if (User.exists(ctx, Session.user)) {
                                // The picture always goes to the same file, so each call
                                // overwrites the previous user's image.
                                val mediaStorageDir = File(Environment.getExternalStorageDirectory().path + "/solit/user/")
                                if (!mediaStorageDir.exists()) {
                                    mediaStorageDir.mkdirs()
                                }
                                val outFile = File(mediaStorageDir, "user.jpg")
                                // The Image field is passed to decodeFile with the target file
                                // before the row is updated with that file's path.
                                decodeFile(jobj.get("Image").toString(), outFile)
                                ctx.database.use {
                                    // The user name is bound as a named argument instead of being
                                    // concatenated into the where clause.
                                    update("USER", "COMPANYNAME" to jobj.get("Company").toString(), "IMAGE" to outFile.path)
                                            .whereArgs("USER = {user}", "user" to Session.user)
                                            .exec()
                                }
                            }
                        } else {
                            errorlog(ctx, "Error", "Khttp/userdata/response-success-false", res.toString())
                        }
                    } else {
                        errorlog(ctx, "Error", "Khttp/userdata/response-success-false", res.toString())
                    }
                } else {
                    errorlog(ctx, "Error", "Khttp/userdata/http-statusCode", callback.text)
                }
            } catch (err: Exception) {
                //error handling
                errorlog(ctx, "Error", "Khttp/userdata/catch", err.message.toString())
            }
        }

        /**
         * Downloads the list of users and saves each one as a CubeUser. Needs a valid
         * Session.token and runs synchronously.
         */
        fun getusers(ctx: Context) {
            try {
                var data = """{"action": "base.getusers","appKey": "APP_KEY_PLACEHOLDER","token": "${Session.token}","appVersion": "0.9"}"""
                val callback = khttp.post(getSettingsRepository(ctx).getValue("url", ""), data = data)

                if (callback.statusCode == HTTP_OK) {
                    val res = callback.jsonObject
                    if (res.get("success").toString() == TRUE) {
                        if (res.has("data")) {
                            val dataarray = JSONArray(res.get("data").toString())
                            for (i in 0..dataarray.length() - 1) {
                                val item: JSONObject = dataarray.getJSONObject(i)
                                // Each item must carry ID, UID, Label and Name. A missing key
                                // throws, and the catch then stops the whole import.
                                CubeUser(item.get("ID").toString().toLong(),0 ,item.get("UID").toString(), item.get("Label").toString(), item.get("Name").toString()).save(ctx)
                            }

                        }
                    } else {
                        errorlog(ctx, "Error", "Khttp/getusers/response-success-false", res.toString())
                    }
                } else {
                    errorlog(ctx, "Error", "Khttp/getusers/http-statusCode", callback.text)
                }
            } catch (err: Exception) {
                //error handling
                errorlog(ctx, "Error", "Khttp/getusers/catch", err.message.toString())
            }
        }

        /**
         * Reports an error to the server together with every queued Errorlog record. The queue is
         * emptied only when both success flags come back true; on any other outcome the new error
         * is queued. Runs synchronously and is called from the other methods' failure paths.
         */
        fun errorlog(ctx: Context, type: String, context: String, text: String) {
            try {
                val errors = ArrayList<JSONObject>()
                // The new error is first in the list, followed by all queued ones in the order
                // getAll returns them.
                val mainError = JSONObject().put("ts", getErrorDateTime()).put("type", type).put("context", context).put("text", text)
                errors.add(mainError)
                for (e in Errorlog.getAll(ctx)) {
                    val error = JSONObject().put("ts", e.TS).put("type", e.TYPE).put("context", e.CONTEXT).put("text", e.TEXT)
                    errors.add(error)
                }
                // $errors uses ArrayList.toString, which gives "[{...}, {...}]" with each
                // JSONObject as JSON text, so it forms a valid array. If no last user exists, the
                // token text becomes "null".
                val data = """{"action": "base.log", "appKey": "APP_KEY_PLACEHOLDER", "token": "${User.getLastUser(ctx)?.TOKEN}", "appVersion": "0.9",
                "params": $errors}""".trimIndent()
                if (internetAvailable(ctx)) {
                    val callback = khttp.post(getSettingsRepository(ctx).getValue("url", ""), data = data)
                    if (callback.statusCode == HTTP_OK) {
                        val res = callback.jsonObject
                        if (res.get("success").toString() == TRUE) {
                            // success
                            val jobj = JSONObject(res.get("data").toString())
                            if (jobj.get("success").toString() == TRUE) {
                                // Everything queued has now been delivered, so the local queue is
                                // cleared.
                                Errorlog.deleteAll(ctx)
                            } else {
                                // The new error is queued, followed by a record of the rejecting
                                // response, so both go out with the next successful report.
                                Errorlog.insert(ctx, Errorlog(mainError.get("ts").toString(), mainError.get("type").toString(), mainError.get("context").toString(), mainError.get("text").toString()))
                                Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "habdyCubes/Khttp/errorlog", jobj.toString()))
                            }
                        } else {
                            Errorlog.insert(ctx, Errorlog(mainError.get("ts").toString(), mainError.get("type").toString(), mainError.get("context").toString(), mainError.get("text").toString()))
                            Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "habdyCubes/Khttp/errorlog/response200/success-false", res.toString()))
                        }
                    } else {
                        Errorlog.insert(ctx, Errorlog(mainError.get("ts").toString(), mainError.get("type").toString(), mainError.get("context").toString(), mainError.get("text").toString()))
                        Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "habdyCubes/Khttp/errorlog", callback.text))
                    }
                } else {
                    // When offline, the new error is queued only if Errorlog.exists reports no
                    // equal record, so repeated offline failures don't pile up copies.
                    for (element in errors) {
                        val error = Errorlog(mainError.get("ts").toString(), mainError.get("type").toString(), mainError.get("context").toString(), mainError.get("text").toString())
                        if (!Errorlog.exists(ctx, error)) Errorlog.insert(ctx, error)
                    }
                }
            } catch (err: Exception) {
                //error handling
                Errorlog.insert(ctx, Errorlog(getErrorDateTime(), "Error", "habdyCubes/Khttp/errorlog/catch", err.message.toString()))
            }
        }
    }
}
