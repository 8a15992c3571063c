/*
 * Shows projects in a RecyclerView, one row per Project, with its code, label and parent object
 * label. An icon appears when ConstructionDiary.actAsProject is true for the project's refID. A
 * row is highlighted when any REFID entry's projectRefID equals that refID. A click opens the
 * Diary activity with the project's data and the matching report RefID, unless
 * project_overview.threadrunning is set.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary
import at.vallarix.newtestapp.Project
import at.vallarix.newtestapp.REFID
import at.vallarix.newtestapp.project_overview

class MainAdapter(val items: List<Project>, val refids: List<REFID>, val ctx: Context) : RecyclerView.Adapter<MainAdapter.ViewHolder>() {
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.listviewitemlayout, parent, false)
		return ViewHolder(cellForRow)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.projectnumber.text = items[position].Code
		holder.projectname.text = (items[position].label + "\n" + items[position].ParentObjectLabel)

		// The image, background and colours are set on every bind, so a recycled holder does not
		// keep another row's icon or highlight.
		if (ConstructionDiary.actAsProject(ctx, items[position].refID)) {
			holder.image.setImageResource(R.drawable.clipboard_black)
		} else {
			holder.image.setImageDrawable(null)
		}

		holder.itemView.background = ctx.getDrawable(R.drawable.roundedge_gray)

		holder.projectnumber.setTextColor(Color.rgb(0,157, 220))
		holder.projectname.setTextColor(Color.rgb(0,157, 220))

		// Every REFID is checked on each bind, so binding cost grows with the size of refids.
		for (refid in refids) {
			if (items[position].refID == refid.projectRefID) {
				holder.itemView.background = ctx.getDrawable(R.drawable.roundedge_solit)
				holder.projectnumber.setTextColor(Color.WHITE)
				holder.projectname.setTextColor(Color.WHITE)
			}
		}

		// The listener captures the position at bind time and the items list given to the
		// constructor.
		val klickListener = View.OnClickListener {
			// Clicks are ignored while the flag is set. Otherwise the row is highlighted right
			// away, before Diary starts.
			if (!project_overview.threadrunning) {
				holder.itemView.background = ctx.getDrawable(R.drawable.roundedge_solit)
				holder.projectnumber.setTextColor(Color.WHITE)
				holder.projectname.setTextColor(Color.WHITE)
				val intent = Intent(ctx, Diary::class.java)
				intent.putExtra("number", items[position].Code)
				intent.putExtra("label", (items[position].label + "\n" + items[position].ParentObjectLabel))
				intent.putExtra("ProjectRefID", items[position].refID)
				// If several REFIDs match, the last one wins because putExtra overwrites the same
				// key. If none match, the extra is left out.
				for (refid in refids) {
					if (items[position].refID == refid.projectRefID) {
						intent.putExtra("ConstructionDiaryReport.RefID", refid.refID)
					}
				}
				ctx.startActivity(intent)
			}
		}
		holder.itemView.setOnClickListener(klickListener)
	}

	override fun getItemCount(): Int {
		return items.size
	}

    /**
     * Looks up the three views once per inflated row, so binds do not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val projectnumber: TextView = itemView.findViewById(R.id.DiaryProjectNumber)
		val projectname: TextView = itemView.findViewById(R.id.projektlabel)
		val image: ImageView = itemView.findViewById(R.id.kindof)
	}
}
