package com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypea

import com.pelrizo.happlaylet.activity.main.fragment.playlet.PlayletTabsFragment

/** The tabbed style: a list a category, three dramas a row. */
class PlayletTabMainFragment : PlayletTabsFragment() {
    /**
     * tabs is left at its default of true, so each category gets its own list.
     */
    override fun childOf(categ: String) = PlayletTabChildFragment.newInstance(categ)
}
