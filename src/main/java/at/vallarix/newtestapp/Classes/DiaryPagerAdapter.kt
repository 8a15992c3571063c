/*
 * Supplies a five-page ViewPager with the diary fragments Information, Gewerke, Besucher,
 * Documentation and Abschluss by position. getItem builds a new fragment when it is asked, returns
 * null outside 0–4, and getCount fixes the page count at five.
 */
package at.vallarix.newtestapp.Classes

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * @param fm FragmentManager
 * @constructor Konstruktor
 *
 *
 */

class DiaryPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm){

    /**
     * @param position number
     */

    override fun getItem(position: Int): Fragment? {

        return when (position) {
            0 -> Information()
            1 -> Gewerke()
            2 -> Besucher()
            3 -> Documentation()
            4 -> Abschluss()
            else ->
            {return null}
            }
    }

    /**
     * @return numer of Views
     *
     */
    override fun getCount(): Int {
        return 5
    }
}
