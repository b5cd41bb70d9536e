package com.obledor.qnote

import android.widget.Button
import com.obledor.qnote.ui.WelcomeSlider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches the app from SplashScreen as Android would, signs in on the
 * stand-in screen with -Demail=..., skips the welcome slider if it opens, and keeps a PNG of every
 * screen in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val host = AppHost(File("target/screens").apply { deleteRecursively() })
        var screen = host.signIn(System.getProperty("email") ?: "reader@example.com", firstLaunch = true)!!
        if (screen is WelcomeSlider) {
            screen.findViewById<Button>(R.id.intro_btn_skip).performClick()
            screen = host.next()!!
        }
        host.idle(500)
        host.shot(screen)
        println("Reached ${screen.javaClass.simpleName}; screens in target/screens")
    }
}
