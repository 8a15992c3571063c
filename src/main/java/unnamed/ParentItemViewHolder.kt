package unnamed

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import at.vallarix.handyCubes.R

import com.bignerdranch.expandablerecyclerview.ParentViewHolder

class ParentItemViewHolder(val ctx: Context, itemView: View) : ParentViewHolder<ParentItem, ChildItem>(itemView) {
    var mRecipeTextView: TextView = itemView.findViewById<View>(R.id.gewerkelabel) as TextView
    var mRecipeTextCount: TextView = itemView.findViewById<View>(R.id.gewerkecount) as TextView
    var expandedLogo: ImageView = itemView.findViewById<View>(R.id.expandedview) as ImageView

    init {

        mRecipeTextCount.text = ""

        // These padding values are raw pixels, not dp.
        mRecipeTextView.setPadding(40,0,0,0)
    }

    fun bind(parentItem: ParentItem) {
        mRecipeTextView.text = parentItem.name

        // Badge total across the children, e.g. counts 2, 0 and 3 show "5".
        val ItemCount = parentItem.childList.sumOf { it.count }

        // Both views are reset on every bind because holders are recycled. A zero total shows the
        // expand logo and hides the badge.
        mRecipeTextCount.visibility = View.INVISIBLE
        expandedLogo.visibility = View.VISIBLE

        mRecipeTextCount.text = ""

        if (ItemCount > 0){
            expandedLogo.visibility = View.INVISIBLE

            mRecipeTextCount.visibility = View.VISIBLE
            mRecipeTextCount.setBackgroundResource(R.drawable.ring_blue)
            mRecipeTextCount.gravity = Gravity.CENTER
            mRecipeTextCount.bringToFront()

            mRecipeTextCount.text = ItemCount.toString()

        }
    }
}
