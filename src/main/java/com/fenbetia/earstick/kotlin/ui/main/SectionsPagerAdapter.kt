package com.fenbetia.earstick.kotlin.ui.main

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.fenbetia.earstick.R

/**
 * Indexed by pager position, so it needs as many entries as getCount returns.
 */
private val TAB_TITLES = arrayOf(R.string.tab_text_11, R.string.tab_text_22)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {

        // getItem is called to instantiate the fragment for the given page.
        return PlaceholderFragment.newInstance(position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.resources.getString(TAB_TITLES[position])
    }

    // Must equal TAB_TITLES size.
    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }
}
