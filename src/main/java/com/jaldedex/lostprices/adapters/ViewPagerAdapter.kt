/*
 * Holds the pager's pages as two parallel lists that addFragment grows together, so position n
 * gives the n-th fragment added and its title. Positions run from zero in the order pages were
 * added, and a position outside that range throws from the list.
 */
package com.jaldedex.lostprices.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * The main screen's tabs: fragments and titles in the order they are added.
 */
class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
