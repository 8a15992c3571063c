package at.vallarix.newtestapp.Classes

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class Besucher : Fragment() {

    lateinit var mContext:Context;


    /**
     * onAttach runs before onCreateView, so mContext is set by the time the view is built.
     */
    override fun onAttach(context: Context){
        super.onAttach(context)
        mContext=context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreate(savedInstanceState)

        val view=inflater.inflate(at.vallarix.handyCubes.R.layout.diary_besucher, container, false)

        val recycler=view.findViewById<android.support.v7.widget.RecyclerView>(at.vallarix.handyCubes.R.id.besucher_recycler)
        recycler.layoutManager = android.support.v7.widget.LinearLayoutManager(mContext)
        // The hosting activity must be a Diary; any other host fails this cast.
        view.findViewById<android.support.v7.widget.RecyclerView>(at.vallarix.handyCubes.R.id.besucher_recycler).adapter= DiaryVisitorAdapter(
                mContext, activity as at.vallarix.newtestapp.Diary, at.vallarix.newtestapp.Diary.constructionDiaryReport.visitors
        )
        // Vertical dividers match the LinearLayoutManager's default vertical orientation.
        recycler.addItemDecoration(android.support.v7.widget.DividerItemDecoration(mContext, android.support.v7.widget.DividerItemDecoration.VERTICAL))
        return view
    }
}
