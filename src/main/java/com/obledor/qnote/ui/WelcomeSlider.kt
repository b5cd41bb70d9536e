/*
 * Runs a six-page intro in a ViewPager, with a row of dots marking the current page and Next and
 * Skip buttons. A page change from a swipe, from Next or from Back reaches onPageSelected, which
 * rebuilds the dots and button labels through createDots. Finishing the intro, by Next on the last
 * page or by Skip, marks the first launch as done through PrefManager, opens MainActivity and
 * closes this screen.
 */
package com.obledor.qnote.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import com.obledor.qnote.MainActivity
import com.obledor.qnote.R
import com.obledor.qnote.utils.PrefManager

class WelcomeSlider : AppCompatActivity() {
    private lateinit var dotsLayout: LinearLayout
    /**
     * The array order is the page order, and its size sets the dot count and the last-page checks
     * in the Next handler and in createDots.
     */
    private var layouts = intArrayOf(
        R.layout.intro_silder_1,
        R.layout.intro_silder_2,
        R.layout.intro_silder_3,
        R.layout.intro_silder_4,
        R.layout.intro_silder_5,
        R.layout.intro_silder_6,
    )
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var myPager: MyPagerAdaptorV1
    private lateinit var mPager: ViewPager
    /**
     * Mirrors the ImageViews in dotsLayout; it is cleared and refilled on every rebuild.
     */
    private val dots = ArrayList<ImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_slider)

        mPager = findViewById(R.id.viewPager2)
        myPager = MyPagerAdaptorV1(this, layouts)
        mPager.adapter = myPager
        dotsLayout = findViewById(R.id.dotsLayout)
        nextButton = findViewById(R.id.intro_btn_next)
        skipButton = findViewById(R.id.intro_btn_skip)

        nextButton.setOnClickListener {
            // With six pages the last index is 5, so on page 5 the check 5 + 1 == 6 is true and
            // Next leaves the intro instead of advancing.
            if (mPager.currentItem + 1 == layouts.size) {
                startMainActivity()
            } else {
                // Changing currentItem triggers onPageSelected, which redraws the dots for the new
                // page.
                mPager.currentItem = mPager.currentItem + 1
            }
        }

        skipButton.setOnClickListener {
            startMainActivity()
        }

        // Draws the dots and labels for the first page before any page change has happened.
        createDots(0)

        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                createDots(position)

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }


    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Records in preferences that the intro has been seen, before this activity finishes.
        PrefManager(this@WelcomeSlider).isFirstTimeLaunch = false
        finish()
    }

    /**
     * Rebuilds every dot from scratch instead of toggling one, so the views always match the
     * layouts array and the current position.
     */
    private fun createDots(currentPosition: Int) {
        dotsLayout.removeAllViews()
        dots.clear()


        for (i in layouts.indices) {
            val dot = ImageView(this@WelcomeSlider)
            if (i == currentPosition)
                dot.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.slider_dots_active,
                        null
                    )
                )
            else
                dot.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.slider_dots_inactive,
                        null
                    )
                )

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes raw pixels, so the 7 px gap on each side is not scaled by screen
            // density.
            params.setMargins(7, 0, 7, 0)
            dotsLayout.addView(dot, params)

        }
        // on the last page, change the next button text and clear the skip button
        if (currentPosition == layouts.size - 1) {
            nextButton.text = getString(R.string.introLetsStart)
            skipButton.text = ""
        } else {
            nextButton.text = getString(R.string.intro_next)
            skipButton.text = getString(R.string.intro_skip)
        }
    }

    /**
     * Back steps to the previous page; only on the first page does it fall through to the normal
     * behaviour and close the activity.
     */
    override fun onBackPressed() {
        if (mPager.currentItem == 0)
            super.onBackPressed()
        else
            mPager.currentItem = mPager.currentItem - 1
    }

}
