/*
 * Builds the list of the current diary report's activities and lets the user filter it. Each
 * activity becomes a parent row with one child per worker entry, then a note child and an
 * equipment child. The parent's name is the activity label plus its address's city. Parents are
 * sorted by name and passed to ConstructionDiaryActivitiesAdapter, and the search view replaces
 * that adapter with a filtered or full list.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SearchView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Address
import at.vallarix.newtestapp.Diary

import unnamed.ChildItem
import unnamed.ConstructionDiaryActivitiesAdapter
import unnamed.ParentItem

class Gewerke : Fragment() {

	lateinit var mContext: Context

	/**
	 * mContext must be set here, because onCreateView uses it for the layout manager, the divider,
	 * the address lookup and every adapter.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		mContext = context
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreate(savedInstanceState)

		val view = inflater.inflate(R.layout.diary_gewerke, container, false)

		view.findViewById<RecyclerView>(R.id.gewerke_recyclerview).layoutManager = LinearLayoutManager(mContext)
		view.findViewById<RecyclerView>(R.id.gewerke_recyclerview).addItemDecoration(DividerItemDecoration(mContext,
				DividerItemDecoration.VERTICAL))

		val parents = mutableListOf<ParentItem>()

		// The parent list is built once from the shared Diary.constructionDiaryReport, so later
		// changes to the report appear only when the view is recreated.
		for (reportActivity in Diary.constructionDiaryReport.activities) {
			val children = mutableListOf<ChildItem>()

			for (worker in reportActivity.Workers) {
				val item = ChildItem(worker.label)
				item.workers = worker
				item.count = worker.numberOfWorkers
				children.add(item)
			}
			// The note and equipment children always come after the workers, so every parent ends
			// with these two rows, even when it has no workers.
			val note = ChildItem("Note")
			note.type = ChildItem.eType.note
			note.note = reportActivity.description
			children.add(note)
			val equipment = ChildItem("Equipment")
			equipment.type = ChildItem.eType.equipment
			equipment.note = reportActivity.equipment
			children.add(equipment)
			// Because the city is part of the name, search also matches on it: an activity
			// "Painting" at an address in Vienna gets the name "Painting\nVienna".
			val parent = ParentItem(reportActivity.label + "\n" + Address.getAddress(mContext, reportActivity.AddressID).CityLabel, children)
			parent.activity = reportActivity
			parents.add(parent)
		}

		view.findViewById<RecyclerView>(R.id.gewerke_recyclerview).adapter = ConstructionDiaryActivitiesAdapter(mContext, activity as Diary,
				parents.sortedBy{ it.name })

		val searchView = view.findViewById<SearchView>(R.id.searchGewerke)

		searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String?): Boolean {
				// Matching is a case-insensitive substring test on the whole name. The full
				// parents list is kept, so later queries filter from all activities.
				val erg = parents.filter { it.name.contains(query.toString(), true) }
				view.findViewById<RecyclerView>(R.id.gewerke_recyclerview).adapter = ConstructionDiaryActivitiesAdapter(mContext, activity as Diary,
						erg.sortedBy { it.name })
				return false
			}

			override fun onQueryTextChange(newText: String): Boolean {
				// Clearing the field also hides the soft keyboard.
				if (newText.isEmpty()) {
					activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
				}
				// Any text change restores the full sorted list, so filtering happens only on
				// submit, and typing after a submit drops the filter.
				view.findViewById<RecyclerView>(R.id.gewerke_recyclerview).adapter = ConstructionDiaryActivitiesAdapter(mContext, activity as Diary,
						parents.sortedBy { it.name })
				return false
			}
		})

		return view
	}
}
