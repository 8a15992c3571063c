/*
 * Binds a parent row. It sets the row's name and, when the children's counts sum above zero, swaps
 * the expand icon for a ringed badge showing that sum.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import at.vallarix.handyCubes.R

import com.bignerdranch.expandablerecyclerview.ParentViewHolder

class ParentItemViewHolder(val ctx: Context, itemView: View) : ParentViewHolder<ParentItem, ChildItem>(itemView) {
    var mActivityTextView: TextView = itemView.findViewById(R.id.gewerkelabel)
    var mWorkerCountBadge: TextView = itemView.findViewById(R.id.gewerkecount)
    var expandedLogo: ImageView = itemView.findViewById(R.id.expandedview)

    init {

        mWorkerCountBadge.text = ""

        mActivityTextView.setPadding(40,0,0,0)
    }

    fun bind(parentItem: ParentItem) {
        mActivityTextView.text = parentItem.name

        // For example, child counts of 2, 0 and 3 give 5, which the badge shows.
        val workerCount = parentItem.childList.sumOf { it.count }

        // Both views are reset first because holders are recycled, so a row whose total is 0 does
        // not keep a badge from an earlier parent.
        mWorkerCountBadge.visibility = View.INVISIBLE
        expandedLogo.visibility = View.VISIBLE

        mWorkerCountBadge.text = ""

        if (workerCount > 0){
            expandedLogo.visibility = View.INVISIBLE

            mWorkerCountBadge.visibility = View.VISIBLE
            mWorkerCountBadge.setBackgroundResource(R.drawable.ring_blue)
            mWorkerCountBadge.gravity = Gravity.CENTER
            mWorkerCountBadge.bringToFront()

            mWorkerCountBadge.text = workerCount.toString()

        }
    }
}
