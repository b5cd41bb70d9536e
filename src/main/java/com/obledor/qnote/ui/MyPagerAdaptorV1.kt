/*
 * Feeds a ViewPager one page per layout id: the count is the array's length, each page is inflated
 * when the pager asks for it and added to the pager's container, and it is removed again when the
 * pager lets it go.
 */
package com.obledor.qnote.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * The welcome slider's pages: one page inflated from each layout id.
 */
class MyPagerAdaptorV1(private val context: Context, private val layouts: IntArray) : PagerAdapter() {

    override fun getCount() = layouts.size

    /**
     * The inflated view is also the key that instantiateItem returns, so an identity check matches
     * a page to its key.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(layouts[position], container, false)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
