/*
 * Shows the visitors of the current diary report as a vertical list with a divider between rows.
 * The context saved in onAttach is used in onCreateView for the layout manager, adapter and
 * divider, so onAttach must run first. The adapter gets the host activity cast to Diary and the
 * shared list Diary.constructionDiaryReport.visitors.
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

import at.vallarix.handyCubes.R
import at.vallarix.newtestapp.Diary

class Besucher : Fragment() {

    lateinit var mContext:Context;


    override fun onAttach(context: Context){
        super.onAttach(context)
        mContext=context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreate(savedInstanceState)

        val view=inflater.inflate(R.layout.diary_besucher, container, false)

        val recycler=view.findViewById<RecyclerView>(R.id.besucher_recycler)
        recycler.layoutManager = LinearLayoutManager(mContext)
        view.findViewById<RecyclerView>(R.id.besucher_recycler).adapter= DiaryVisitorAdapter(
                mContext, activity as Diary, Diary.constructionDiaryReport.visitors
        )
        recycler.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        return view
    }
}
