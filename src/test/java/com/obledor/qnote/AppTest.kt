/*
 * Drives the whole app under Robolectric through AppHost and checks what a user sees: the splash
 * credit, the six-page welcome slider, the drawer header and its navigation, points, settings,
 * account deletion, log out, about and rating, and the toolbar menu. Each test signs a fresh email
 * in with host.main and acts through real clicks or menu calls. After each step it calls
 * host.idle, so that queued main-looper work such as navigation and view updates runs before the
 * assertions. Drawables are compared by colour, not by identity: each one is rendered into a small
 * bitmap and its centre pixel is read.
 */
package com.obledor.qnote

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.obledor.qnote.database.DBCollections
import com.obledor.qnote.database.PointHelper
import com.obledor.qnote.ui.SplashScreen
import com.obledor.qnote.ui.WelcomeSlider
import com.obledor.qnote.ui.fragments.AddFragment
import com.obledor.qnote.ui.fragments.HomeFragment
import com.obledor.qnote.ui.fragments.SettingFragment
import com.obledor.qnote.ui.users.LoginHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * JUnit makes a new AppTest for each test method, so each test gets its own AppHost and with
     * it a cleared FileProvider cache.
     */
    private val host = AppHost()

    /**
     * The drawer's first header view, which holds the user's name, email, points, picture and the
     * points button.
     */
    private fun header(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    /**
     * Renders the drawable into an 8x8 ARGB bitmap and returns the colour at (4,4). Two drawables
     * count as equal when their centre colours match, which is enough to tell solid backgrounds or
     * dot shapes apart. A null drawable fails at the !!.
     */
    private fun pixel(drawable: Drawable?): Int {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        drawable!!.setBounds(0, 0, 8, 8)
        drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(4, 4)
    }

    /**
     * The reference colour of a drawable resource, loaded with no theme, for comparison against
     * what a view actually shows.
     */
    private fun resource(id: Int) = pixel(ResourcesCompat.getDrawable(host.app.resources, id, null))

    @Test
    fun splashShowsTheCreditThenASignedInUserGoesStraightToTheMainScreen() {
        // Signing in first means the second splash launch below passes LoginHandler straight to
        // MainActivity, with no sign-in screen in between.
        host.main("launch@example.com")
        val splash = host.launch(Intent(host.app, SplashScreen::class.java))
        // The version text and the credit string share one TextView, joined by a newline.
        assertEquals("Q.Note v1.0\n" + host.app.getString(R.string.credit), splash.findViewById<TextView>(R.id.app_version_txt).text.toString())
        // Waits out the splash delay so that the splash screen starts LoginHandler.
        host.idle(1000)
        assertTrue(host.next() is LoginHandler)
        assertTrue(host.next() is MainActivity)
    }

    @Test
    fun welcomeSliderPagesThroughSixPagesToTheMainScreen() {
        val main = host.main("guide@example.com")
        // The how-to-use item finishes the main screen and opens the slider instead.
        shadowOf(main).clickMenuItem(R.id.topMenu_howToUse)
        assertTrue(main.isFinishing)
        val slider = host.next() as WelcomeSlider
        val pager = slider.findViewById<ViewPager>(R.id.viewPager2)
        val next = slider.findViewById<Button>(R.id.intro_btn_next)
        val skip = slider.findViewById<Button>(R.id.intro_btn_skip)
        val dots = slider.findViewById<LinearLayout>(R.id.dotsLayout)
        assertEquals(6, pager.adapter!!.count)
        // Five taps from page 0 reach page 5, the last of the six pages.
        repeat(5) { next.performClick(); host.idle() }
        assertEquals(5, pager.currentItem)
        assertEquals(6, dots.childCount)
        val active = resource(R.drawable.slider_dots_active)
        // Exactly one dot, the sixth, draws in the active dot's colour; the others must differ
        // from it.
        assertEquals(listOf(5), (0 until 6).filter { pixel((dots.getChildAt(it) as ImageView).drawable) == active })
        assertEquals(slider.getString(R.string.introLetsStart), next.text)
        // On the last page the skip button's text is empty and the next button shows the start
        // label.
        assertEquals("", skip.text)
        // Back on the last page moves one page back, to 4, and the skip label returns.
        slider.onBackPressed()
        host.idle()
        assertEquals(4, pager.currentItem)
        assertEquals(slider.getString(R.string.intro_skip), skip.text)
        skip.performClick()
        assertTrue(host.next() is MainActivity)
    }

    @Test
    fun mainScreenShowsTheUserAndNavigatesByBottomBarAndDrawer() {
        val main = host.main("header@example.com")
        val header = header(main)
        assertEquals("header", header.findViewById<TextView>(R.id.nav_header_userName).text)
        assertEquals("header@example.com", header.findViewById<TextView>(R.id.nav_header_userEmail).text)
        // A new user starts with 20 points.
        assertEquals("20 Points", header.findViewById<TextView>(R.id.nav_header_userPoints).text)
        // With no user picture, the header shows the upload icon; the background is the dark one,
        // matching theme 0.
        assertEquals(resource(R.drawable.ic_baseline_cloud_upload_24), pixel(header.findViewById<ImageView>(R.id.nav_header_userImage).drawable))
        assertEquals(resource(R.drawable.main_background_dark), pixel(main.findViewById<ConstraintLayout>(R.id.appContentMainLayout).background))
        // Setting selectedItemId navigates just as tapping the tab would.
        main.findViewById<BottomNavigationView>(R.id.nav_view_bottom).selectedItemId = R.id.nav_add_fragment
        host.idle()
        assertTrue(host.fragment(main) is AddFragment)
        host.drawer(main, R.id.nav_setting)
        assertTrue(host.fragment(main) is SettingFragment)
        host.drawer(main, R.id.nav_home_fragment)
        assertTrue(host.fragment(main) is HomeFragment)
    }

    @Test
    fun theHeaderButtonEarnsAPointThatHeaderAndSettingsShow() {
        val main = host.main("points@example.com")
        // One tap adds one point, 20 to 21, and both the header and the settings screen show the
        // new total.
        header(main).findViewById<Button>(R.id.nav_header_getPointsbtn).performClick()
        host.idle()
        assertEquals("21 Points", header(main).findViewById<TextView>(R.id.nav_header_userPoints).text)
        host.drawer(main, R.id.nav_setting)
        assertEquals("21 Points", main.findViewById<TextView>(R.id.setting_user_points).text)

        // Without a points document a user starts from 20.
        DBCollections.userPointsDoc.delete()
        // With the points document deleted, adding 5 starts again from 20, so the header reads 25.
        PointHelper.addPoints(main, 5)
        host.idle()
        assertEquals("25 Points", header(main).findViewById<TextView>(R.id.nav_header_userPoints).text)
        // A screen that was recreated, as on rotation, no longer follows the points.
        main.recreate()
        host.idle()
        PointHelper.addPoints(main, 1)
        host.idle()
        assertEquals("25 Points", header(main).findViewById<TextView>(R.id.nav_header_userPoints).text)
    }

    @Test
    fun settingsChangeTheNameButNotToEmptyAndTheThemeTheBackgroundFollows() {
        val main = host.main("settings@example.com")
        host.drawer(main, R.id.nav_setting)
        val name = main.findViewById<TextInputEditText>(R.id.setting_user_name_input)
        // A non-empty name is saved; the empty name that follows is ignored, so both the view and
        // the FirebaseAuth display name keep "Ada".
        name.setText("Ada")
        main.findViewById<ImageView>(R.id.setting_user_save_name).performClick()
        host.idle()
        name.setText("")
        main.findViewById<ImageView>(R.id.setting_user_save_name).performClick()
        host.idle()
        assertEquals("Ada", main.findViewById<TextView>(R.id.setting_user_name_view).text)
        assertEquals("Ada", FirebaseAuth.getInstance().currentUser!!.displayName)

        val themes = main.findViewById<RecyclerView>(R.id.themeSelectorRV)
        // Choosing the theme at position 1 switches the background to the white one.
        themes.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Button>(R.id.themeActionBtn).performClick()
        host.idle()
        assertEquals(resource(R.drawable.main_background_white), pixel(main.findViewById<ConstraintLayout>(R.id.appContentMainLayout).background))
        // The selector is looked up again after the change, and the chosen row's button then reads
        // theme_in_use.
        val chosen = main.findViewById<RecyclerView>(R.id.themeSelectorRV).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(main.getString(R.string.theme_in_use), chosen.findViewById<Button>(R.id.themeActionBtn).text)
        // The choice lasts into the next start.
        val again = host.main("settings@example.com")
        assertEquals(resource(R.drawable.main_background_white), pixel(again.findViewById<ConstraintLayout>(R.id.appContentMainLayout).background))
    }

    @Test
    fun deletingTheAccountDeletesEveryNoteAndSignsOut() {
        var main = host.main("leaving@example.com")
        // Twelve notes, so that the deletion has more than a handful of notes to remove.
        repeat(12) { host.add(main, "note $it", "text") }
        host.drawer(main, R.id.nav_setting)
        main.findViewById<Button>(R.id.setting_user_delete).performClick()
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for up to 200 rounds, about 2 s, until no user is signed in. Each round sleeps so
        // that work off the main thread can finish, then idles the looper so its callbacks run.
        for (i in 0 until 200) if (FirebaseAuth.getInstance().currentUser == null) break else { Thread.sleep(10); host.idle() }
        host.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
        assertTrue(host.next() is LoginHandler)
        // Signing the same email in again shows no notes, which proves the deletion removed them.
        main = host.main("leaving@example.com")
        assertEquals(0, host.notes(main).size)
    }

    @Test
    fun logOutAsksFirstNoStaysAndYesReturnsToSignIn() {
        val main = host.main("logout@example.com")
        host.add(main, "mine", "only mine")
        host.drawer(main, R.id.nav_logout)
        // The negative answer leaves the user on the home screen and still signed in.
        host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        host.idle()
        assertTrue(host.fragment(main) is HomeFragment)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        host.drawer(main, R.id.nav_logout)
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
        assertTrue(host.next() is LoginHandler)
        // What LoginHandler starts next is the FirebaseUI sign-in action.
        assertEquals("com.firebase.ui.auth.action.SIGN_IN", shadowOf(host.app).nextStartedActivity.action)
        // The next user sees only their own notes.
        assertEquals(0, host.notes(host.main("logout-next@example.com")).size)
    }

    @Test
    fun aboutShowsTheVersionAndRateAsksThePlayReview() {
        val main = host.main("about@example.com")
        host.drawer(main, R.id.nav_aboutApp)
        val message = shadowOf(host.dialog()).message.toString()
        // The whole message is passed as the assertion message, so a failure prints it.
        assertTrue(message, message.contains("v1.0\n"))
        host.dialog().dismiss()
        host.drawer(main, R.id.nav_rateUs)
        // Rating counts as working when no "Error in Rating" toast was shown.
        assertFalse(ShadowToast.showedToast("Error in Rating"))
    }

    @Test
    fun toolbarRefreshesTheListOpensSettingsAndExits() {
        val main = host.main("toolbar@example.com")
        val before = host.fragment(main)
        // Refresh shows a toast and swaps in a new HomeFragment instance, which assertNotSame
        // checks against the one held before.
        shadowOf(main).clickMenuItem(R.id.topMenu_refreshNotesItem)
        host.idle()
        assertEquals("Refresh", ShadowToast.getTextOfLatestToast())
        assertNotSame(before, host.fragment(main))
        assertTrue(host.fragment(main) is HomeFragment)
        shadowOf(main).clickMenuItem(R.id.topMenu_setting)
        host.idle()
        assertTrue(host.fragment(main) is SettingFragment)
        // The exit item finishes the main activity.
        shadowOf(main).clickMenuItem(R.id.exitMenuItem)
        assertTrue(main.isFinishing)
    }
}
