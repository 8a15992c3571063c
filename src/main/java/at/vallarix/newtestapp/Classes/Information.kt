/*
 * Shows and edits the temperature, start time, end time and weather of the shared
 * Diary.constructionDiaryReport. onCreateView inflates the layout, fills each widget from the
 * report, then attaches listeners that write user changes straight back into that report object,
 * so every edit changes shared state at once. Temperature is stored in Celsius but shown on a seek
 * bar and number picker as an index offset by 30, covering -30..40. Weather is stored zero-based,
 * while the local setweather helper takes one-based indices 1..6 to swap icons and label colors.
 * The hosting activity must be a Diary, because several steps cast it to call checkIconStatus.
 */
package at.vallarix.newtestapp.Classes

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatSeekBar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.Utils.getStringDateTimeFromUnix
import at.vallarix.newtestapp.Classes.Utils.getformateddate
import at.vallarix.newtestapp.Classes.Utils.getformatedtime
import at.vallarix.newtestapp.Classes.Utils.getUnixFromString
import at.vallarix.newtestapp.Classes.Utils.getStringDateFromUnix
import at.vallarix.newtestapp.Classes.Utils.getStringHourFromUnix
import at.vallarix.newtestapp.Classes.Utils.getStringMinuteFromUnix
import at.vallarix.newtestapp.Diary

/**
 * Keeps no fields of its own: all values live in Diary.constructionDiaryReport, and widgets are
 * looked up by id from the inflated view each time.
 */
class Information : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.diary_information, container, false)

        // The first text is the bare number; only the listeners below add the " C°" suffix.
        view.findViewById<TextView>(R.id.temperatur).text = Diary.constructionDiaryReport.temperature.toString()
        // With the +30 offset, max 70 gives a range of -30..40, e.g. progress 0 means -30 and
        // progress 70 means 40.
        view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).max = 70
        // Maps Celsius onto progress, e.g. 12 becomes 42. This is set before the listener is
        // attached further down, so this first placement does not write back into the report.
        view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).progress = Diary.constructionDiaryReport.temperature + 30

        // setMin exists only from API 26, and 0 keeps the offset scheme unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).min = 0
        }

        // The two-argument setProgress with an animate flag exists only from API 24; false places
        // the thumb without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).setProgress(Diary.constructionDiaryReport.temperature + 30, false)
        }

        view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Reverses the +30 offset, e.g. progress 55 gives 25 C°.
                val current = progress - 30
                (view.findViewById<TextView>(R.id.temperatur)).text = "$current C°"
                // fromUser is ignored, so programmatic setProgress calls, such as the one in the
                // dialog below, also land here and store the value again.
                Diary.constructionDiaryReport.temperature = current
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {}
            override fun onStopTrackingTouch(seekbar: SeekBar?) {}

        })

        view.findViewById<TextView>(R.id.temperatur).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val list = mutableListOf<String>()
                // Builds 71 labels for indices 0..70, each showing index - 30, so -30..40, the seek
                // bar's range.
                for (i in 0 until 71) {
                    val stepValue = i - 30
                    list.add(stepValue.toString())
                }

                val labels = list.toTypedArray()

                // displayedValues shows the labels, while picker.value stays the index 0..70.
                val picker = NumberPicker(context)
                picker.maxValue = labels.size - 1
                picker.minValue = 0
                picker.displayedValues = labels
                // The stored temperature must lie in -30..40 for this index to fall inside
                // 0..maxValue.
                picker.value = (Diary.constructionDiaryReport.temperature + 30)
                // Blocking descendant focus keeps the picker's text field from taking focus, so
                // the value changes only by scrolling.
                picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

                val builder = AlertDialog.Builder(context)
                builder.setView(picker)
                builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        // Turns the index back into Celsius, e.g. index 50 gives 20 C°.
                        val chosen = picker.value - 30
                        (view.findViewById<TextView>(R.id.temperatur)).text = "$chosen C°"
                        Diary.constructionDiaryReport.temperature = picker.value - 30

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).min = 0
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Moves the seek bar to the picked value only on API 24 and up; on
                            // older versions the seek bar keeps its previous position.
                            view.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).setProgress(Diary.constructionDiaryReport.temperature + 30, false)
                        }
                    }
                })

                val dialog = builder.create()
                dialog.show()
                // AlertDialog.getButton returns a button only once the dialog has been shown, so
                // the color must be set after show().
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(82, 177, 220))
            }
        })

        // Set Date & Time
        (view.findViewById<TextView>(R.id.info_date)).text = getformateddate(getStringDateTimeFromUnix(Diary.constructionDiaryReport.startTime))
        (view.findViewById<TextView>(R.id.info_beginn)).text = getformatedtime(getStringDateTimeFromUnix(Diary.constructionDiaryReport.startTime))
        (view.findViewById<TextView>(R.id.info_ende)).text = getformatedtime(getStringDateTimeFromUnix(Diary.constructionDiaryReport.endTime))

        // Start time picker: it changes only the hour and minute of startTime and keeps its date.
        view.findViewById<TextView>(R.id.info_beginn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The initial hour and minute come from parsing strings derived from startTime, so
                // toInt() needs those helpers to return plain digits; the final true selects the
                // 24-hour view.
                TimePickerDialog(activity, TimePickerDialog.THEME_HOLO_LIGHT, object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minuteOfHour: Int) {
                        // Pads to two digits, e.g. 7 becomes "07", so the label and the rebuilt
                        // string read HH:mm.
                        val hour = if (hourOfDay < 10) "0$hourOfDay" else hourOfDay.toString()
                        val minute = if (minuteOfHour < 10) "0$minuteOfHour" else minuteOfHour.toString()
                        (view.findViewById<TextView>(R.id.info_beginn)).text = "$hour:$minute"

                        // Joins the date part of the current startTime with "_HH:mm:00" and
                        // converts the result back, so seconds are always reset to 00.
                        Diary.constructionDiaryReport.startTime = getUnixFromString(getStringDateFromUnix(Diary.constructionDiaryReport.startTime) + "_$hour:$minute:00")
                    }
                }, getStringHourFromUnix(Diary.constructionDiaryReport.startTime).toInt(), getStringMinuteFromUnix(Diary.constructionDiaryReport.startTime).toInt(), true).show()
            }
        })


        // End time picker; it works like the start picker but reads and writes only endTime.
        view.findViewById<TextView>(R.id.info_ende).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TimePickerDialog(activity, TimePickerDialog.THEME_HOLO_LIGHT, object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minuteOfHour: Int) {
                        val hour = if (hourOfDay < 10) "0$hourOfDay" else hourOfDay.toString()
                        val minute = if (minuteOfHour < 10) "0$minuteOfHour" else minuteOfHour.toString()
                        (view.findViewById<TextView>(R.id.info_ende)).text = "$hour:$minute"

                        // Uses endTime's own date, so it is not tied to startTime's date.
                        Diary.constructionDiaryReport.endTime = getUnixFromString(getStringDateFromUnix(Diary.constructionDiaryReport.endTime) + "_$hour:$minute:00")
                    }
                }, getStringHourFromUnix(Diary.constructionDiaryReport.endTime).toInt(), getStringMinuteFromUnix(Diary.constructionDiaryReport.endTime).toInt(), true).show()
            }
        })

        // Shows the chosen weather in black and turns the previously chosen one back to blue
        fun setweather(imageView: ImageView, iconRes: Int, index: Int) {
            // Repaints only when the new index differs from the stored one-based weather. Example:
            // stored weather 2 (index 3) and index 4 chosen gives wetter4 a black rain icon and a
            // black Regen label, then turns wetter3 and Bewölkt back to blue. When the stored
            // weather is -1, weather + 1 is 0, which matches no branch, so nothing is turned back.
            if (Diary.constructionDiaryReport.weather + 1 != index) {
                imageView.setImageResource(iconRes)
                when (index) {
                    1 -> view.findViewById<TextView>(R.id.Sonne).setTextColor(Color.BLACK)
                    2 -> view.findViewById<TextView>(R.id.Wolkig).setTextColor(Color.BLACK)
                    3 -> view.findViewById<TextView>(R.id.Bewölkt).setTextColor(Color.BLACK)
                    4 -> view.findViewById<TextView>(R.id.Regen).setTextColor(Color.BLACK)
                    5 -> view.findViewById<TextView>(R.id.Gewitter).setTextColor(Color.BLACK)
                    6 -> view.findViewById<TextView>(R.id.Schnee).setTextColor(Color.BLACK)
                }
                when (Diary.constructionDiaryReport.weather + 1) {
                    1 -> {
                        view.findViewById<AppCompatImageView>(R.id.wetter1).setImageResource(R.drawable.w_sun_blue)
                        (view.findViewById<TextView>(R.id.Sonne)).setTextColor(Color.rgb(83, 151, 219))
                    }
                    2 -> {
                        view.findViewById<AppCompatImageView>(R.id.wetter2).setImageResource(R.drawable.w_cloudyday_blue)
                        (view.findViewById<TextView>(R.id.Wolkig)).setTextColor(Color.rgb(83, 151, 219))
                    }
                    3 -> {
                        view.findViewById<AppCompatImageView>(R.id.wetter3).setImageResource(R.drawable.w_cloudy_blue)
                        (view.findViewById<TextView>(R.id.Bewölkt)).setTextColor(Color.rgb(83, 151, 219))
                    }
                    4 -> {
                        view.findViewById<AppCompatImageView>(R.id.wetter4).setImageResource(R.drawable.w_rain_blue)
                        (view.findViewById<TextView>(R.id.Regen)).setTextColor(Color.rgb(83, 151, 219))
                    }
                    5 -> {
                        view.findViewById<AppCompatImageView>(R.id.wetter5).setImageResource(R.drawable.w_storm_blue)
                        (view.findViewById<TextView>(R.id.Gewitter)).setTextColor(Color.rgb(83, 151, 219))
                    }
                    6 -> {
                        view.findViewById<AppCompatImageView>(R.id.wetter6).setImageResource(R.drawable.w_snow_blue)
                        (view.findViewById<TextView>(R.id.Schnee)).setTextColor(Color.rgb(83, 151, 219))
                    }
                }
            }
            // Stores the zero-based index in every case, including when the repaint was skipped.
            Diary.constructionDiaryReport.weather = index - 1
        }

        // The order must match setweather's indices 1..6, because the restore step reads position
        // indexer - 1.
        val imageViews = arrayOf(view.findViewById<AppCompatImageView>(R.id.wetter1), view.findViewById<AppCompatImageView>(R.id.wetter2), view.findViewById<AppCompatImageView>(R.id.wetter3), view.findViewById<AppCompatImageView>(R.id.wetter4), view.findViewById<AppCompatImageView>(R.id.wetter5), view.findViewById<AppCompatImageView>(R.id.wetter6))

        // Black icons in the same order as imageViews; the blue ones are chosen inside setweather.
        val resourceIds = arrayOf(R.drawable.w_sun_black, R.drawable.w_cloudyday_black, R.drawable.w_cloudy_black, R.drawable.w_rain_black, R.drawable.w_storm_black, R.drawable.w_snow_black)

        // Restores the saved weather highlight when the view is built; -1 means no weather is
        // chosen.
        if(Diary.constructionDiaryReport.weather > -1) {
            (activity as Diary).checkIconStatus()
                val indexer = Diary.constructionDiaryReport.weather + 1
                // Clearing weather first is needed: otherwise weather + 1 would equal indexer,
                // setweather's guard would skip the repaint, and the saved icon would stay
                // unhighlighted. Example: weather 4 gives indexer 5, and setweather paints the
                // storm icon black and stores 4 again.
                Diary.constructionDiaryReport.weather = -1
                setweather(imageViews[indexer - 1], resourceIds[indexer - 1], indexer)
        }

        // Each of the six listeners follows this pattern, with one-based index n for setweather
        // and zero-based n - 1 stored in the report, then calls the activity's checkIconStatus.
        view.findViewById<AppCompatImageView>(R.id.wetter1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    // Goes through the fragment's current view, which is non-null only while the
                    // fragment's view exists.
                    setweather(this@Information.view!!.findViewById<AppCompatImageView>(R.id.wetter1), R.drawable.w_sun_black, 1)
                    Diary.constructionDiaryReport.weather = 0
                (activity as Diary).checkIconStatus()
            }
        })

        view.findViewById<AppCompatImageView>(R.id.wetter2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setweather(this@Information.view!!.findViewById<AppCompatImageView>(R.id.wetter2), R.drawable.w_cloudyday_black, 2)
                Diary.constructionDiaryReport.weather = 1
                (activity as Diary).checkIconStatus()
            }
        })

        view.findViewById<AppCompatImageView>(R.id.wetter3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    setweather(this@Information.view!!.findViewById<AppCompatImageView>(R.id.wetter3), R.drawable.w_cloudy_black, 3)
                    Diary.constructionDiaryReport.weather = 2
                (activity as Diary).checkIconStatus()
            }
        })

        view.findViewById<AppCompatImageView>(R.id.wetter4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    setweather(this@Information.view!!.findViewById<AppCompatImageView>(R.id.wetter4), R.drawable.w_rain_black, 4)
                    Diary.constructionDiaryReport.weather = 3
                (activity as Diary).checkIconStatus()
            }
        })

        view.findViewById<AppCompatImageView>(R.id.wetter5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    setweather(this@Information.view!!.findViewById<AppCompatImageView>(R.id.wetter5), R.drawable.w_storm_black, 5)
                    Diary.constructionDiaryReport.weather = 4
                (activity as Diary).checkIconStatus()
            }
        })

        view.findViewById<AppCompatImageView>(R.id.wetter6).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    setweather(this@Information.view!!.findViewById<AppCompatImageView>(R.id.wetter6), R.drawable.w_snow_black, 6)
                    Diary.constructionDiaryReport.weather = 5
                (activity as Diary).checkIconStatus()
            }
        })

        // The returned view becomes the fragment's root, and every listener above refers back to
        // it.
        return view
    }


}
