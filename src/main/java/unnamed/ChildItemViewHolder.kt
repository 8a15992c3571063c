/*
 * Base child-row holder; bind does nothing here, so subclasses override it to fill their views
 * from a ChildItem.
 */
package unnamed

import android.view.View

import at.vallarix.newtestapp.Classes.ConstructionDiaryReportWorkers

import com.bignerdranch.expandablerecyclerview.ChildViewHolder

open class ChildItemViewHolder(itemView: View) : ChildViewHolder<ChildItem>(itemView) {

    open fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {
    }



}
