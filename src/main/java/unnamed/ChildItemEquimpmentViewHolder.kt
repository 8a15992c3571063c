/*
 * Binds the equipment row of a child item. The label shows the stored note with a blue equipment
 * icon, or the fixed text "Geräte" with an edit-pen icon when the note is empty. Tapping the row
 * opens a dialog with a multi-line text field prefilled from the label. Confirming writes the text
 * back to the label, to childItem.note and to the parent item's activity.equipment at
 * parentPosition, then calls activity.checkIconStatus(). The label text doubles as state, because
 * the dialog reads it to decide whether an earlier description exists.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

class ChildItemEquimpmentViewHolder(itemView: View,
                                    val context: Context,
                                    val activity: Diary) : ChildItemViewHolder(itemView) {
    var mTextView: TextView = itemView.findViewById(R.id.textMedia)

    override fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {
            //Equipment
        if(childItem.note == "") {
            mTextView.text = "Geräte"
            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen, 0, 0, 0)
        }else{
            mTextView.text = childItem.note
            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.equipment_blue, 0, 0, 0)
     }
        activity.checkIconStatus()
        itemView.setOnClickListener{
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Geräte")
            val input = EditText(context)
            input.hint = "beschreibung"
            //gets information from last Description
            if (mTextView.text == "Geräte"){
                input.hint = "beschreibung"
            }else{
                input.setText(mTextView.text)
                // Places the cursor after the prefilled text so typing continues at the end.
                input.setSelection(mTextView.text.length);
            }

            input.setSingleLine(false);

            // Here we add inputfield to alertdialog box
            input.backgroundTintList = ColorStateList.valueOf(Color.rgb(83, 151, 219));
            builder.setView(input)
            builder.setIcon(R.drawable.editpen)
            builder.setPositiveButton("OK") { dialogInterface, i ->
                val textToSet = input.text.toString()
                if (textToSet.isEmpty()) {
                    mTextView.text = "Geräte"
                    mTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.editpen,
                        0,
                        0,
                        0
                    )
                } else {
                    mTextView.text = textToSet
                    mTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.equipment_blue,
                        0,
                        0,
                        0
                    )

                }
                // An empty entry is stored as an empty string, so the next bind shows the
                // placeholder and pen icon again.
                childItem.note = textToSet
                list[parentPosition].activity.equipment = textToSet
                activity.checkIconStatus()
                dialogInterface.dismiss()
            }
            val dialog = builder.create()

            // Asks for the soft keyboard to show as soon as the dialog opens, so the user can type
            // right away.
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show()
        // The button colour is set after show(), matching the colour used for the input tint.
        dialog.getButton( AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(83, 151, 219))
        }

    }


}
