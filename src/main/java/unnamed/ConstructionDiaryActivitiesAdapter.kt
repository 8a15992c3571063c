/*
 * Adapts a list of ParentItem groups and their ChildItems to an expandable RecyclerView.
 * getChildViewType maps each child's type to a view-type code, and onCreateChildViewHolder turns
 * that code into the matching holder subclass. onBindChildViewHolder passes the child together
 * with the whole parent list and the parent index, so holders can write back into their parent.
 * Parent rows always use one layout and a ParentItemViewHolder.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter

class ConstructionDiaryActivitiesAdapter(val context: Context, val activity: Diary, val parentItemList: List<ParentItem>) :
    ExpandableRecyclerAdapter<ParentItem, ChildItem, ParentItemViewHolder, ChildItemViewHolder>(parentItemList) {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * These view-type codes are shared by getChildViewType and onCreateChildViewHolder; they must
     * stay distinct so that the when below picks the right holder.
     */
    private val DefaultView = 2
    private val NoteView = 3
    private val Equipment = 4

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): ParentItemViewHolder {
        val parentView: View = mInflater.inflate(R.layout.diarygewerkeitem, parentViewGroup, false)

        return ParentItemViewHolder(context, parentView)
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): ChildItemViewHolder {

        // Any code other than 2 or 3, including Equipment's 4, goes to the else branch.
        return when (viewType) {
            DefaultView -> {
                val defaultView: View = mInflater.inflate(R.layout.diarygewerkeitemexpanded, childViewGroup, false)

                // Only the default holder also receives this adapter.
                ChildItemDefaultViewHolder(defaultView, context, this, activity)
            }
            NoteView -> {
                val noteView : View = mInflater.inflate(R.layout.diarygewerkeitemexpandednote, childViewGroup, false)

                ChildItemNoteViewHolder(noteView, context, activity)
            }
            else -> {
                val materialView : View = mInflater.inflate(R.layout.diarygewerkeitemexpandednote, childViewGroup, false)

                ChildItemEquimpmentViewHolder(materialView, context, activity)
            }

        }
    }

    override fun onBindParentViewHolder(parentViewHolder: ParentItemViewHolder, parentPosition: Int, parentItem: ParentItem) {
        parentViewHolder.bind(parentItem)
    }

    override fun onBindChildViewHolder(childViewHolder: ChildItemViewHolder, parentPosition: Int, childPosition: Int, childItem: ChildItem) {
        childViewHolder.bind(childItem, parentItemList, parentPosition)
    }

    override fun getChildViewType(parentPosition: Int, childPosition: Int): Int {

        // The child is looked up by position, e.g. parent 1, child 0 reads
        // parentItemList[1].childList[0].
        val parentItem = parentItemList[parentPosition]
        val childItem = parentItem.childList[childPosition]

        return  when (childItem.type) {
            ChildItem.eType.default_ -> DefaultView
            ChildItem.eType.note -> NoteView
            else -> Equipment
        }
    }
}
