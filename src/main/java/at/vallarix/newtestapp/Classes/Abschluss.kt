package at.vallarix.newtestapp.Classes

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Classes.Utils.hideKeyboard
import at.vallarix.newtestapp.Classes.Utils.keyboardIsOpen
import at.vallarix.newtestapp.Diary
import at.vallarix.newtestapp.Settings
import at.vallarix.newtestapp.getSettingsRepository
import kotlinx.android.synthetic.main.diary_abschluss.view.*

class Abschluss : Fragment() {

    lateinit var ctx: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // ctx is set here, before onCreateView reads it.
        ctx = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val tempview = inflater.inflate(R.layout.diary_abschluss, container, false)
        val allUsers = CubeUser.getAllUsers(ctx)
        tempview.besondereText.setText(Diary.constructionDiaryReport.specialIncidents)
        tempview.besondereTextOBbtn.setOnClickListener {
            hideKeyboard(it, activity)
            tempview.besondereTextOBbtn.visibility = View.INVISIBLE
            // The text reaches the report through this button, and through the save button below.
            Diary.constructionDiaryReport.specialIncidents = tempview.besondereText.text.toString()
            tempview.requestFocus()
        }
        // Show the confirm button once the keyboard has had time to open
        tempview.besondereText.setOnTouchListener { _, _ ->
            val handler = Handler()
            handler.postDelayed({
                if (keyboardIsOpen(activity)) {
                    tempview.besondereTextOBbtn.visibility = View.VISIBLE
                }
            }, 1000)
            // Returning false lets the EditText still take focus and place the cursor.
            false
        }

        val names = mutableListOf<String>()
        allUsers.forEach { names.add(it.Name) }
        names.sort()

        val boolArray = mutableListOf<Boolean>()
        for (i in 0 until names.size) {
            boolArray.add(false)
        }
        // Saved receiver ids, comma separated
        val usersvalueInSharedPref =
            getSettingsRepository(ctx).getValue("Receivers", "").split(',')
        // Stored ids are joined with ", ", so trim is needed. For example, [3, 7] is saved as "3,
        // 7" and splits into "3" and " 7". An empty setting splits to one empty entry, which is
        // skipped, as is a blank one. A non-numeric entry makes toLong throw.
        usersvalueInSharedPref.forEach { id ->
            if (id.isNotBlank()) {
                //Check each user if it matches the id
                allUsers.forEach { user ->
                    if (user.ID == id.trim().toLong()) {
                        //Check if a name from "names" can set here
                        names.forEachIndexed { index, name ->
                            if (user.Name == name) {
                                // Matching is by name, so users sharing a name check every entry
                                // with that name.
                                boolArray[index] = true
                            }
                        }
                    }
                }
            }
        }
        // Set the text in SpinnerField
        val itemList = mutableListOf<String>()
        names.forEachIndexed { index, name ->
            if (boolArray[index]) {
                itemList.add(name)
            }
        }
        //text in Spinnerfield
        tempview.informierenSpinner.text = itemList.joinToString()

        tempview.informierenSpinner.setOnClickListener {
            val builder = AlertDialog.Builder(ctx)
            // The dialog gets a copy of the checks, but the listener writes each change back into
            // boolArray. Changes therefore carry into the next opening even when the dialog closes
            // without OK.
            builder.setMultiChoiceItems(names.toTypedArray(), boolArray.toBooleanArray()) { _, which, isChecked ->
                boolArray[which] = isChecked
            }
            //Here we handle the clicks on it
            builder.setPositiveButton("OK") { dialog, _ ->
                //Close the dialog
                dialog.dismiss()
                val ids = ArrayList<Long>()
                val nms = ArrayList<String>()
                // Show the selected results as a list
                names.forEachIndexed { index, name ->
                    if (boolArray[index]) {
                        nms.add(name)
                        //here set the ids list - get id from user with specified name
                        allUsers.forEach { user ->
                            if (user.Name == name) {
                                // Every user with this name is added, so a name shared by users
                                // adds each of their ids per checked entry.
                                ids.add(user.ID)
                            }
                        }
                    }
                }
                tempview.informierenSpinner.text = nms.joinToString()
                // Persist the selected user ids
                getSettingsRepository(ctx).save(Settings("Receivers", ids.joinToString()))
            }
            //And last finally show the AlertDialog on the screen
            val dialog = builder.create()
            dialog.show()
            // getButton only returns the button after show(), so the colour must be set here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(83,151,219))
        }
        tempview.buttonsave.setOnClickListener {
            if (Diary.constructionDiaryReport.mediaPackages.canCommitFirstMediaPackage()) {
                Diary.constructionDiaryReport.mediaPackages.addEmptyMediaPackage()
            }
            Diary.constructionDiaryReport.specialIncidents = tempview.besondereText.text.toString()
            Diary.constructionDiaryReport.setQueueForSync()
            Diary.constructionDiaryReport.save(ctx)
            Diary.saved = true
            activity!!.onBackPressed()
        }
        //Buttonhandling
        tempview.buttoncancel.setOnClickListener {
            activity!!.onBackPressed()
        }
        return tempview
    }

    companion object {
        val receivers: List<Long> = ArrayList()
    }
}
