package com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypeb

import com.pelrizo.happlaylet.activity.main.fragment.playlet.PlayletTabsFragment

/** The tabbed simple style: a list a category, two dramas a row. */
class PlayletSimpleMainFragment : PlayletTabsFragment() {
    /**
     * tabs is left at its default of true, so each category gets its own list.
     */
    override fun childOf(categ: String) = PlayletSimpleChildFragment.newInstance(categ)
}
