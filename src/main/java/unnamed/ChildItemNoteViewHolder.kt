/*
 * Binds a note row under an expandable parent row. The row shows the child's note with one icon,
 * or a placeholder label with an edit icon when the note is empty. Tapping the row opens an
 * AlertDialog with a multi-line EditText filled from the row. Confirming writes the text to the
 * row, to the ChildItem's note and to the parent's activity description, then asks the Diary to
 * recheck its icon status. The Diary recheck runs on every bind as well as after every confirm.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

class ChildItemNoteViewHolder(itemView: View, val context: Context, val activity: Diary) : ChildItemViewHolder(itemView) {

    var mTextView: TextView = itemView.findViewById(R.id.textMedia)

    override fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int){

        // An empty note means nothing was entered yet, so the row shows the placeholder label and
        // edit icon instead of blank text.
        if (childItem.note == "") {
            mTextView.text = "Tätigkeiten"
            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen,
                0,
                0,
                0)
        } else {
            mTextView.text = childItem.note
            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tatigkeit_blue,
                0,
                0,
                0)
        }

        activity.checkIconStatus()

            // The listener is set again on each bind, so a recycled holder's click always captures
            // the currently bound childItem and parentPosition rather than earlier ones.
            itemView.setOnClickListener(){
                val builder: AlertDialog.Builder = AlertDialog.Builder(context)

                builder.setTitle("Tätigkeiten")

                val input: EditText = EditText(context)
                input.hint = "beschreibung"

                // The dialog reads an empty note from the row showing the placeholder label;
                // otherwise it fills in the existing text and puts the cursor at its end.
                if(mTextView.text == "Tätigkeiten"){
                    input.hint = "beschreibung"
                } else {
                    input.setText(mTextView.text)
                    input.setSelection(mTextView.text.length)
                }

                input.setSingleLine(false)
                input.backgroundTintList = ColorStateList.valueOf(Color.rgb(83, 151, 219))

                builder.setView(input)

                builder.setIcon(R.drawable.editpen)

                // An empty input resets the row to the placeholder: clearing "abc" to "" shows the
                // label and edit icon again, and "" is stored as the note.
                builder.setPositiveButton("OK") { dialogInterface, which ->
                    val textinput: CharSequence = input.text.toString()

                    if (textinput.isEmpty()) {
                        mTextView.text = "Tätigkeiten"
                        mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen,
                            0,
                            0,
                            0)
                    } else {
                        mTextView.text = textinput
                        mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tatigkeit_blue,
                            0,
                            0,
                            0)
                    }

                    childItem.note = input.text.toString()
                    // This keeps the parent's activity description in step with the note; activity
                    // is lateinit, so this line throws if it was never assigned on that parent.
                    list[parentPosition].activity.description = input.text.toString()
                    activity.checkIconStatus()
                    dialogInterface.dismiss()
                }

                val dialog = builder.create()

                //show keyboard
                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


                // show() must come before getButton, which returns null until the dialog has been
                // shown.
                dialog.show()

                //change the color of button
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(83, 151, 219))
            }
    }
}
