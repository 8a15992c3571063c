/*
 * Top-level Android helpers. They cover user messages, SHA-256 hashing and Base64 file encoding,
 * copying content-URI media into Diary.diaryPath, and writing JPEG thumbnails into
 * Diary.thummbNailPath. They also hold dialog-button extensions, value casting, connectivity
 * checks, server-URL normalising and keyboard control. Created files are named from
 * getStringDateTimeMillis(). Most file helpers catch their own exceptions and return null or an
 * empty string instead of throwing.
 */
package at.vallarix.newtestapp.Classes.Utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import at.vallarix.newtestapp.Classes.Session
import at.vallarix.newtestapp.Classes.database
import at.vallarix.newtestapp.Diary

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

import org.jetbrains.anko.db.insert

fun toast(activity: Activity, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(activity, message, duration).show()

fun coolToast(message: String, parentView: View) = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG).show()

/**
 * The string's bytes are hashed with SHA-256 into 32 bytes, which Base64.DEFAULT encodes as 44
 * characters followed by a trailing newline.
 */
fun hashpwd(str: String): String {
    val bytes = str.toByteArray()
    val messageDigest = MessageDigest.getInstance("SHA-256")
    val digest = messageDigest.digest(bytes)
    return Base64.encodeToString(digest, Base64.DEFAULT);
}

fun encodeFile(file: File):String{
    try {
        val s = FileInputStream(file)
        // The whole file is held in memory in a buffer sized from file.length().
        val bytes = ByteArray(file.length().toInt())
        s.use { it.read(bytes) }
        return  Base64.encodeToString(bytes, Base64.DEFAULT)
    }
    catch (e:Exception){
        println("----------------------------------------------------------------Fileencodingerror: $e")
        // An empty file and a failed read both yield an empty string.
        return ""
    }
}

fun decodeFile(string: String, path:File){
    // Decoding happens outside the try, so malformed Base64 throws to the caller, while write
    // failures are silently ignored.
    val data = Base64.decode(string.toByteArray(), Base64.DEFAULT)
    try {
        path.writeBytes(data)
    }
    catch (e:Exception){
    }
}

fun getNewJpgFileName(): File? {
    try {
        return File(Diary.diaryPath, "${getStringDateTimeMillis()}.jpg")
    } catch (e: Exception) {
        println("Couldn't create filename: " + e)
        return null
    }
}

fun saveVideoFromUri(context:Context,uri: Uri): File? {
    val res = context.contentResolver
    var ending = ""
    try {
        // A MIME type such as "video/quicktime" gives the ending "quicktime". A null type throws
        // here and leaves the ending empty.
        ending = res.getType(uri).split("/")[1]
    }
    catch (_:Exception){
    }
    ending = if (ending == "") "mp4" else ending
    try {
        val output = File(Diary.diaryPath, "${getStringDateTimeMillis()}.$ending")
        val inputStream = context.contentResolver.openInputStream(uri)
        val outputStream = FileOutputStream(output)
        // use closes both streams even if copyTo throws.
        inputStream.use { input ->
            outputStream.use { fileOut ->
                    input.copyTo(fileOut)
            }
        }
        return output
    } catch (e: Exception) {
        // Failures are written to the local error log table
        context.database.use {
            // Each failure adds one ERRORLOG row holding the session user, a timestamp and the
            // exception text.
            this.insert("ERRORLOG", "USER" to Session.user.toString(), "DATE" to getStringDateTimeMillis().toString(), "ERROR" to e.toString())
        }
        return null
    }
}

fun saveFileFromUri(context: Context, uri: Uri): File? {
    try {
        // The file always gets a .jpg ending, whatever the content type.
        val output = File(Diary.diaryPath, "${getStringDateTimeMillis()}.jpg")
        val inputStream = context.contentResolver.openInputStream(uri)
        val outputStream = FileOutputStream(output)
        inputStream.use { input ->
            outputStream.use { fileOut ->
                    input.copyTo(fileOut)
            }
        }
        return output
    } catch (e: Exception) {
        println("ERROR  file from urri konnte nicht erstelle werden!")
          return null
    }
}

fun getTumb(file: File): File? {
    try {
        // decodeFile returns null for an unreadable image, and the exception that follows makes
        // this method return null.
        val src = BitmapFactory.decodeFile(file.toString())
        // extractThumbnail centre-crops and scales the bitmap to 100x100.
        val thumb = ThumbnailUtils.extractThumbnail(src, 100, 100)
        val outstream:OutputStream
        val fi = File(Diary.thummbNailPath,"${getStringDateTimeMillis()}.tmp")
        outstream = FileOutputStream(fi)
        outstream.use { thumb.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return fi
    } catch (e: Exception) {
        println("ERROR  thumb konnte nicht erstelle werden!")
        return null
    }
}

fun getVideoThumb(file: File): File? {
    try{

        // A null result for an undecodable video throws at compress and is caught, giving null.
        val bm = ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
        val outstream:OutputStream
        val fi = File(Diary.thummbNailPath,"${getStringDateTimeMillis()}.tmp")
        outstream = FileOutputStream(fi)
        // Video thumbnails use JPEG quality 10, while image thumbnails use 100.
        outstream.use { bm.compress(Bitmap.CompressFormat.JPEG, 10, it) }
        return fi

    } catch (e:Exception){
        return null
    }
}

fun getUID(): String {
    val uuid = UUID.randomUUID().toString()
    return uuid
}

inline fun AlertDialog.Builder.positiveButton(text: String = "Ok", crossinline handleClick: (which: Int) -> Unit = {}) {
    // Only the button index reaches handleClick; the dialog argument is dropped.
    setPositiveButton(text) { _, which ->
        handleClick(which)
    }

}

inline fun AlertDialog.Builder.negativeButton(text: String = "Cancel", crossinline handleClick: (which: Int) -> Unit = {}) {
    setNegativeButton(text) { _, which ->
        handleClick(which)
    }
}

// Converts the value to the type named by type ("long" or "int"); other names return it unchanged
fun cast(type:String, value:Any?):Any?{
    // The value goes through its string form, so "5" gives 5L for "long". A null value becomes
    // "null" and throws NumberFormatException.
    return when(type){
        "long" -> "${value}".toLong()
        "int" -> "${value}".toInt()
        else -> value
    }
}

fun internetAvailable(ctx: Context): Boolean {
    val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // The result is false when there is no active network at all.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun urlCompleter(url:String):String{
    var u  = url
    if(!u.contains("http",true)){
        u =  "https://$u"
    }
    if(!u.contains("/ClientApi/ExecuteJsonCommand",true)){
        u += "/ClientApi/ExecuteJsonCommand"
    }
    return u
}

fun urlViewer(url:String):String{
return  url.replace("https://","").replace("/ClientApi/ExecuteJsonCommand","")
}

fun hideKeyboard(v:View,a: FragmentActivity?){
    // A null activity throws a NullPointerException through !!.
    val imm = a!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun keyboardIsOpen(a: FragmentActivity?):Boolean{
    // As in hideKeyboard, a null activity throws here.
    val imm = a!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return imm.isAcceptingText
}
