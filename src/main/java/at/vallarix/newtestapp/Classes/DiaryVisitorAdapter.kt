/*
 * Drives a RecyclerView of visitor entries for the Diary screen: each entry except the last shows
 * a label with a checked or unchecked icon, and the last entry is a free-text note edited through
 * a dialog. State lives on the ConstructionDiaryReportVisitor items themselves: clicks toggle
 * `checked` or rewrite `label` in place. After every bind and every change the adapter calls
 * `activity.checkIconStatus()`, so the Diary screen can react to the current item state.
 */
package at.vallarix.newtestapp.Classes

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

class DiaryVisitorAdapter(val ctx : Context, val activity : Diary, val items : List<ConstructionDiaryReportVisitor>) : RecyclerView.Adapter<DiaryVisitorAdapter.ViewHolder>() {
    /**
     * Only compared with NoteView, so any two distinct ints would serve as view-type keys.
     */
    private val DefaultView = 2
    private val NoteView = 3

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class DiaryVisitorDefaultViewHolder(itemView: View) : ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.besucherlabel)
    }

    class DiaryVisitorNoteViewHolder(itemView: View) : ViewHolder(itemView) {
        val mTextView: TextView = itemView.findViewById(R.id.textMedia)
    }

    // The last entry is the editable free-text note, all others are checkable visitors
    override fun getItemViewType(position: Int): Int {
        // With an empty list lastIndex is -1 and no position matches; with a single item, that
        // item becomes the note.
        return when (position == items.lastIndex){
            true -> NoteView
            false -> DefaultView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaryVisitorAdapter.ViewHolder {
        val vh : ViewHolder
        // Any view type other than DefaultView gets the note layout.
        if(viewType == DefaultView){
            val v = LayoutInflater.from(parent.context).inflate(R.layout.diarybesucheritem, parent, false)
            vh = DiaryVisitorDefaultViewHolder(v)
        }
        else{
            val v = LayoutInflater.from(parent.context).inflate(R.layout.diarygewerkeitemexpandednote, parent, false)
            vh = DiaryVisitorNoteViewHolder(v)
        }

        return vh
    }


    override fun onBindViewHolder(holder: DiaryVisitorAdapter.ViewHolder, position: Int) {
        val item = items[position]

        // Holders are recycled, so each bind sets the icon from `item.checked` and replaces the
        // click listener, which then toggles the current item rather than an earlier one.
        if(holder is DiaryVisitorDefaultViewHolder){
            holder.label.text = item.label

            if(item.checked)
                holder.itemView.findViewById<TextView>(R.id.besucherlabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_buttonblue, 0, 0, 0)
            else
                holder.itemView.findViewById<TextView>(R.id.besucherlabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchecked_buttonblue, 0, 0, 0)

            activity.checkIconStatus()

            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Each click flips both the icon and `item.checked`, keeping the view and the
                    // model in step.
                    if(item.checked){
                        holder.itemView.findViewById<TextView>(R.id.besucherlabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchecked_buttonblue, 0, 0, 0)
                        item.checked = false

                        activity.checkIconStatus()
                    }
                    else{
                        holder.itemView.findViewById<TextView>(R.id.besucherlabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_buttonblue, 0, 0, 0)
                        item.checked = true

                        activity.checkIconStatus()
                    }
                }
            })
        }

        if(holder is DiaryVisitorNoteViewHolder){

            holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen_buttonblue, 0, 0, 0)

            // An empty label is replaced by the placeholder and written back, so after a bind the
            // note item's label is never empty.
            if(item.label.isEmpty()) {
                holder.mTextView.text = "Sonstige..."
                item.label = "Sonstige..."
            }
            else
                holder.mTextView.text = item.label

            activity.checkIconStatus()

            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val dialog = AlertDialog.Builder(ctx)
                    dialog.setTitle("Sonstiges")
                    val edittext = EditText(ctx)
                    // When the note still shows the placeholder, the field starts empty with only
                    // a hint; otherwise it is prefilled with the cursor at the end.
                    if(holder.mTextView.text == "Sonstige...") {
                        edittext.hint = "Sonstige"
                    }
                    else {
                        edittext.setText(holder.mTextView.text)
                        edittext.setSelection(holder.mTextView.text.length)
                    }
                    edittext.isSingleLine = false
                    edittext.backgroundTintList = ColorStateList.valueOf(Color.rgb(0, 157, 220))

                    dialog.setView(edittext)
                    dialog.setIcon(R.drawable.editpen)
                    dialog.setPositiveButton("OK", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog!!.dismiss()
                            val label = edittext.text.toString()
                            // Clearing the text and pressing OK resets both the view and the item
                            // to the placeholder, e.g. "" becomes "Sonstige...".
                            if(label.isEmpty()) {
                                holder.mTextView.text = "Sonstige..."
                                item.label = "Sonstige..."
                            }
                            else {
                                holder.mTextView.text = label
                                item.label = label
                            }
                            activity.checkIconStatus()
                        }
                    })

                    val alert = dialog.create()
                    // Keeps the soft keyboard open as soon as the dialog appears, so the user can
                    // type straight away.
                    alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    alert.show()
                    // Read only after show(), because AlertDialog.getButton returns null until the
                    // dialog has been shown.
                    val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.setTextColor(Color.rgb(0, 157, 220))
                }
            })
        }
    }

    override fun getItemCount(): Int = items.size
}
