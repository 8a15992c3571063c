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
    var mIngredientTextView: TextView = itemView.findViewById<View>(R.id.textMedia) as TextView
    var mIngredientCount: TextView = itemView.findViewById<View>(R.id.gewerkeenumcount) as TextView

    override fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {

        mIngredientTextView.text = childItem.name
        mIngredientCount.text = childItem.count.toString()

        // Each tap increments the count, wrapping from 9 back to 0
        mIngredientTextView.setOnClickListener{
             // The count is read back from the shown text, not childItem.count, so that text must
             // hold a plain integer. It only wraps at exactly 9: after the picker sets 23, a tap
             // gives 24.
             if(mIngredientCount.text.toString().toInt() == 9){
                 mIngredientCount.text = 0.toString()
                 childItem.count = 0
                // The worker count always mirrors the shown count.
                childItem.workers.numberOfWorkers = 0
                 adapter.notifyDataSetChanged()
                 activity.checkIconStatus()
            }else {
                 var i = mIngredientCount.text.toString().toInt() + 1

                 mIngredientCount.text = i.toString()
                 childItem.count = i
                childItem.workers.numberOfWorkers = i
                 adapter.notifyDataSetChanged()
                 activity.checkIconStatus()
            }
        }
        // Runs on every bind, not only when the count changes.
        activity.checkIconStatus()
        mIngredientCount.setOnClickListener{
            val picker = NumberPicker(context)
            // The range is 0 to 50, and the picker always opens at 0 rather than at the current
            // count.
            picker.maxValue = 50
            picker.minValue = 0
            picker.value = 0
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            val dialog = AlertDialog.Builder(context)
            dialog.setView(picker)
            dialog.setPositiveButton("OK"){di, i ->
                mIngredientCount.text = picker.value.toString()
                childItem.count = picker.value
                childItem.workers.numberOfWorkers = childItem.count
                adapter.notifyDataSetChanged()
                activity.checkIconStatus()
                di.dismiss()
            }


            var alert = dialog.create()
            alert.show()
            // getButton only returns the button once the dialog is shown, so the colour is set
            // after show().
            alert.getButton( AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(83, 151, 219))
        }



    }

}
