/*
 * Robolectric tests of sign-in through the sign-in screen. A first sign-in must open
 * WelcomeSlider, clear the first-launch flag and leave only the welcome note. An empty e-mail must
 * show both error toasts and end the sign-in.
 */
package com.obledor.qnote

import android.widget.Button
import com.obledor.qnote.ui.WelcomeSlider
import com.obledor.qnote.utils.AppInfo
import com.obledor.qnote.utils.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Its own JVM: the first sign-in must be the first in the process, as on a new device. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = AppHost()

    @Test
    fun firstSignInOpensTheSliderAndAddsTheWelcomeNote() {
        val slider = host.signIn("first@example.com", firstLaunch = true)
        assertTrue(slider is WelcomeSlider)
        assertFalse(PrefManager(host.app).isFirstTimeLaunch)
        slider!!.findViewById<Button>(R.id.intro_btn_skip).performClick()
        val main = host.next() as MainActivity
        host.idle()
        assertEquals(listOf(AppInfo.welcomeNote.title), host.notes(main).map { it.title })
    }

    @Test
    fun signInWithoutAnEmailShowsTheErrorAndEnds() {
        // For an empty e-mail, the stub screen cancels with the error text "No e-mail entered",
        // and signIn gives null.
        assertNull(host.signIn(""))
        assertTrue(ShadowToast.showedToast("No e-mail entered"))
        assertTrue(ShadowToast.showedToast("login failed"))
        assertTrue(host.launched[1].isFinishing)
    }
}
