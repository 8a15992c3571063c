/*
 * Group row model: a named parent that holds a fixed child list and always starts collapsed, plus
 * an activity record that child holders update.
 */
package unnamed

import at.vallarix.newtestapp.Classes.ConstructionDiaryReportActivity

import com.bignerdranch.expandablerecyclerview.model.Parent

class ParentItem(val name: String, private val childItems: List<ChildItem>) : Parent<ChildItem> {

    override fun getChildList(): List<ChildItem> {
        return childItems
    }

    override fun isInitiallyExpanded(): Boolean {
        return false
    }

    lateinit var activity : ConstructionDiaryReportActivity

}
