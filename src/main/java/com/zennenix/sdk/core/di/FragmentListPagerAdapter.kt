/*
 * Backs a ViewPager with a growable list of fragments: addFragment appends, the count is the list
 * size, and getItem returns by index. Fragments added after the pager has read its pages need
 * notifyDataSetChanged, and an index outside the list throws.
 */
package com.zennenix.sdk.core.di

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

class FragmentListPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    val fragments: ArrayList<Fragment> = ArrayList()

    fun addFragment(fragment: Fragment): Boolean {
        return fragments.add(fragment)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments.get(position)
    }

}
