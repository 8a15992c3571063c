/*
 * Builds and converts timestamp strings using the device's local clock and default time zone. The
 * shared form is yyyy-MM-dd_HH:mm:ss. getStringDateTime and getStringDateTimeforUnix produce it by
 * zero-padding Calendar fields, getUnixFromString turns it into Unix seconds, and
 * getStringDateTimeFromUnix turns seconds back into it. The display helpers parse these strings
 * and reformat them with German-locale patterns, while the day arithmetic works on plain second
 * counts.
 */
package at.vallarix.newtestapp.Classes.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Lengths of a day and an hour in seconds, the unit every Unix value here uses.
 */
const val unixDay = 86400L
const val unixHour = 3600L
fun getStringDateTime(): String{
    // One Calendar snapshot feeds every field, so all parts come from the same instant. Each field
    // below 10 gets a leading zero: month index 2 becomes 3, then "03".
    val date = Calendar.getInstance()

    val YEAR = date.get(Calendar.YEAR).toString()
    // Calendar months are zero-based
    var MONTH = (date.get(Calendar.MONTH) + 1).toString()
    if (date.get(Calendar.MONTH) + 1 < 10){
        MONTH = "0" + MONTH
    }
    var DAY = date.get(Calendar.DAY_OF_MONTH).toString()
    if (date.get(Calendar.DAY_OF_MONTH)<10){
        DAY = "0" + date.get(Calendar.DAY_OF_MONTH)
    }
    var HOUR = date.get(Calendar.HOUR_OF_DAY).toString()
    if (date.get(Calendar.HOUR_OF_DAY)<10){
        HOUR = "0" + date.get(Calendar.HOUR_OF_DAY)
    }
    var MINUTE = date.get(Calendar.MINUTE).toString()
    if (date.get(Calendar.MINUTE)<10){
        MINUTE = "0" + date.get(Calendar.MINUTE)
    }
    var SECOND = date.get(Calendar.SECOND).toString()
    if (date.get(Calendar.SECOND)<10){
        SECOND = "0" + SECOND
    }
    return YEAR+"-"+MONTH+"-"+DAY+"_"+HOUR+":"+MINUTE+":"+SECOND
}
fun getStringDateTimeforUnix(): String{
    val date = Calendar.getInstance()

    val YEAR = date.get(Calendar.YEAR).toString()
    var MONTH = (date.get(Calendar.MONTH) + 1).toString()
    if (date.get(Calendar.MONTH) + 1 < 10){
        MONTH = "0" + MONTH
    }
    var DAY = date.get(Calendar.DAY_OF_MONTH).toString()
    if (date.get(Calendar.DAY_OF_MONTH)<10){
        DAY = "0" + date.get(Calendar.DAY_OF_MONTH)
    }

    // The time is fixed at one second past midnight, so getUnixFromString on this result gives the
    // start of today plus 1.
    return YEAR+"-"+MONTH+"-"+DAY+"_00:00:01"
}
fun getErrorDateTime(): String{
    val date = Calendar.getInstance()

    val YEAR = date.get(Calendar.YEAR).toString()
    var MONTH = (date.get(Calendar.MONTH) + 1).toString()
    if (date.get(Calendar.MONTH) + 1 < 10){
        MONTH = "0" + MONTH
    }
    var DAY = date.get(Calendar.DAY_OF_MONTH).toString()
    if (date.get(Calendar.DAY_OF_MONTH)<10){
        DAY = "0" + date.get(Calendar.DAY_OF_MONTH)
    }
    var HOUR = date.get(Calendar.HOUR_OF_DAY).toString()
    if (date.get(Calendar.HOUR_OF_DAY)<10){
        HOUR = "0" + date.get(Calendar.HOUR_OF_DAY)
    }
    var MINUTE = date.get(Calendar.MINUTE).toString()
    if (date.get(Calendar.MINUTE)<10){
        MINUTE = "0" + date.get(Calendar.MINUTE)
    }
    var SECOND = date.get(Calendar.SECOND).toString()
    if (date.get(Calendar.SECOND)<10){
        SECOND = "0" + SECOND
    }
    // Milliseconds are not padded, so 7 ms ends in ":7" rather than ":007". Date and time are
    // split by a space here, not an underscore.
    var MILLI_SECOND = date.get(Calendar.MILLISECOND)

    return YEAR+"-"+MONTH+"-"+DAY+" "+HOUR+":"+MINUTE+":"+SECOND+":"+MILLI_SECOND
}

fun getStringDateTimeMillis(): String{
    val date = Calendar.getInstance()

    val YEAR = date.get(Calendar.YEAR).toString()
    var MONTH = (date.get(Calendar.MONTH) + 1).toString()
    if (date.get(Calendar.MONTH) + 1 < 10){
        MONTH = "0" + MONTH
    }
    var DAY = date.get(Calendar.DAY_OF_MONTH).toString()
    if (date.get(Calendar.DAY_OF_MONTH)<10){
        DAY = "0" + date.get(Calendar.DAY_OF_MONTH)
    }
    var HOUR = date.get(Calendar.HOUR_OF_DAY).toString()
    if (date.get(Calendar.HOUR_OF_DAY)<10){
        HOUR = "0" + date.get(Calendar.HOUR_OF_DAY)
    }
    var MINUTE = date.get(Calendar.MINUTE).toString()
    if (date.get(Calendar.MINUTE)<10){
        MINUTE = "0" + date.get(Calendar.MINUTE)
    }
    var SECOND = date.get(Calendar.SECOND).toString()
    if (date.get(Calendar.SECOND)<10){
        SECOND = "0" + SECOND
    }
    // Also unpadded, and placed after a second underscore.
    var MILLI_SECOND = date.get(Calendar.MILLISECOND).toString()

    return YEAR+"-"+MONTH+"-"+DAY+"_"+HOUR+":"+MINUTE+":"+SECOND+"_"+MILLI_SECOND
}


fun getUnixFromString(datetime: String): Long{
    // Numeric fields ignore the locale. Parsing uses the default time zone and throws
    // ParseException when the text does not match the pattern.
    val x = SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    val date = x.parse(datetime)
    // Integer division drops milliseconds, which this pattern leaves at zero.
    val unixSeconds = date.time /1000
    println("$datetime -> $date -> $unixSeconds")
    return unixSeconds
}

fun getStringDateTimeFromUnix(unix: Long): String{
    val x = SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    // Seconds are scaled to milliseconds for Date and formatted in the default time zone,
    // mirroring getUnixFromString.
    val datetime = x.format(Date(unix*1000))
    return datetime
}

fun getStringDateFromUnix(unix: Long): String{
    val x = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    val datetime = x.format(Date(unix*1000))
    return datetime
}
fun getStringHourFromUnix(unix: Long): String{
    // Always two digits, 00–23, in the default time zone.
    val x = SimpleDateFormat("HH", Locale.GERMANY)
    val datetime = x.format(Date(unix*1000))
    return datetime
}
fun getStringMinuteFromUnix(unix: Long): String{
    val x = SimpleDateFormat("mm", Locale.GERMANY)
    val datetime = x.format(Date(unix*1000))
    return datetime
}


fun getformateddate(date : String): String{


    val inputFormat =  SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    val parsedDate = inputFormat.parse(date)

    val formater = SimpleDateFormat("EEE", Locale.GERMANY)
    var weekday =  formater.format(parsedDate)

    // If the German abbreviation ends in a period, as "Mo." does, it becomes "Mo, ". The date that
    // follows is then set apart, giving "Mo, dd.MM.yyyy".
    weekday = weekday.replace(".",", ")


    val formaterdaydotmonthdotyear = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
    var daymonth =  formaterdaydotmonthdotyear.format(parsedDate)



    return (weekday + daymonth).toString()
}

fun getformatedtime(date : String): String{
    val formater =  SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    val parsedDate = formater.parse(date)
    // "HH" counts hours 0–23, so midnight prints as 00:mm.
    val hourminutes =  SimpleDateFormat("HH:mm",Locale.GERMANY)
    var time = hourminutes.format(parsedDate)
    return (time)
}

fun getfformatedDatewithDayName(date : String): String{

    // Expects a date-only string of the kind getStringDate returns.
    val inputFormat =  SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    val parsedDate = inputFormat.parse(date)
    val formater = SimpleDateFormat("EEEE", Locale.GERMANY)
    var weekday =  formater.format(parsedDate)
    weekday = weekday.replace(".",", ")
    // Three y letters still print the full year, the same as yyyy.
    val formaterdaydotmonthdotyear = SimpleDateFormat("dd.MM.yyy", Locale.GERMANY)
    var daymonth =  formaterdaydotmonthdotyear.format(parsedDate)




    // Weekday and date go on separate lines.
    return weekday.toString() + "\n" + daymonth.toString()
}

fun getStringDate(): String{
    val date = Calendar.getInstance()

    val YEAR = date.get(Calendar.YEAR).toString()
    var MONTH = (date.get(Calendar.MONTH) + 1).toString()
    if (date.get(Calendar.MONTH) + 1 < 10){
        MONTH = "0" + MONTH
    }
    var DAY = date.get(Calendar.DAY_OF_MONTH).toString()
    if (date.get(Calendar.DAY_OF_MONTH)<10){
        DAY = "0" + date.get(Calendar.DAY_OF_MONTH)
    }
    return YEAR+"-"+MONTH+"-"+DAY
}

/**
 * wd is a zero-based index, 0 to 11. Any other value throws ArrayIndexOutOfBoundsException.
 */
fun getMonthFromInt(wd:Int):String{
    val months = arrayOf(
        "Januar",
        "Feber",
        "März",
        "April",
        "May",
        "Juni",
        "July",
        "August",
        "September",
        "October",
        "November",
        "Dezember",
    )
    return months[wd]
}

fun getyear (): String{
    var date = Calendar.getInstance()
    return date.get(Calendar.YEAR).toString()
}

/**
 * Each of these getters reads the clock anew, so values from separate calls can straddle a change
 * of day or year.
 */
fun getmonth (): String{
    var date = Calendar.getInstance()

    var month = (date.get(Calendar.MONTH) + 1).toString()
    if (date.get(Calendar.MONTH) + 1 < 10){
        month = "0" + month
    }

    return month
}

fun getday (): String{
    var date = Calendar.getInstance()
    var day = date.get(Calendar.DAY_OF_MONTH).toString()
    if (date.get(Calendar.DAY_OF_MONTH)<10){
        day = "0" + date.get(Calendar.DAY_OF_MONTH)
    }
    return day
}



/**
 * Adds a fixed 86400 seconds. Across a daylight-saving switch, the local clock time of the result
 * moves by an hour.
 */
fun addUnixDay(unix: Long): Long{
    return unix + unixDay
}

/**
 * Maps 1 (Mo) through 7 (So) to a short German weekday with a trailing ", ". Any other number
 * gives an empty string.
 */
fun getWeekday(wd:Int):String{
    var day: String
    when(wd){
        1-> day = "Mo, "
        2-> day = "Di, "
        3-> day = "Mi, "
        4-> day =  "Do, "
        5-> day = "Fr, "
        6-> day =  "Sa, "
        7-> day = "So, "
        else -> day = ""
    }
    return day
}

/**
 * The same fixed-length step as addUnixDay, taken backwards.
 */
fun subUnixDay(unix: Long): Long{
    return unix - unixDay
}
