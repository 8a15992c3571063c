/*
 * Binds one child row that shows a name and a count. The user can change the count in two ways:
 * tapping the name steps it up by one and wraps from 9 to 0, and tapping the count opens a number
 * picker dialog from 0 to 50. Each change writes the new value to childItem.count and
 * childItem.workers.numberOfWorkers, then refreshes the whole adapter and calls
 * activity.checkIconStatus().
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

class ChildItemDefaultViewHolder(itemView: View,
                                 val context: Context,
                                 val adapter: ConstructionDiaryActivitiesAdapter,
                                 val activity: Diary) : ChildItemViewHolder(itemView) {
    var mWorkerTextView: TextView = itemView.findViewById(R.id.textMedia)
    var mWorkerCount: TextView = itemView.findViewById(R.id.gewerkeenumcount)

    override fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {

        mWorkerTextView.text = childItem.name
        mWorkerCount.text = childItem.count.toString()

        // Each tap increments the count, wrapping from 9 back to 0
        mWorkerTextView.setOnClickListener{
             // The current value is read back from the TextView, not from childItem, so the label
             // must hold an integer text; a count above 9 set through the picker, such as 12,
             // steps to 13 rather than wrapping.
             if(mWorkerCount.text.toString().toInt() == 9){
                 mWorkerCount.text = 0.toString()
                 childItem.count = 0
                childItem.workers.numberOfWorkers = 0
                 adapter.notifyDataSetChanged()
                 activity.checkIconStatus()
            }else {
                 var i = mWorkerCount.text.toString().toInt() + 1

                 mWorkerCount.text = i.toString()
                 childItem.count = i
                childItem.workers.numberOfWorkers = i
                 adapter.notifyDataSetChanged()
                 activity.checkIconStatus()
            }
        }
        activity.checkIconStatus()
        mWorkerCount.setOnClickListener{
            val picker = NumberPicker(context)
            picker.maxValue = 50
            picker.minValue = 0
            // The picker always opens at 0, not at the row's current count.
            picker.value = 0
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            val dialog = AlertDialog.Builder(context)
            dialog.setView(picker)
            dialog.setPositiveButton("OK"){di, i ->
                mWorkerCount.text = picker.value.toString()
                childItem.count = picker.value
                childItem.workers.numberOfWorkers = childItem.count
                adapter.notifyDataSetChanged()
                activity.checkIconStatus()
                di.dismiss()
            }


            // The positive button is recoloured only after show(), so the button is looked up once
            // the dialog is displayed.
            var alert = dialog.create()
            alert.show()
            alert.getButton( AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(83, 151, 219))
        }



    }

}
