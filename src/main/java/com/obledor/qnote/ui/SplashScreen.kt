/*
 * Shows a splash layout with the app version and a credit line, then after a fixed delay opens
 * LoginHandler and closes itself.
 */
package com.obledor.qnote.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.obledor.qnote.R
import com.obledor.qnote.ui.users.LoginHandler

class SplashScreen : AppCompatActivity() {
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * The delay in milliseconds; 1000 means the splash stays for one second before LoginHandler
     * opens.
     */
    private val daleyTime: Long = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash_screen)


        //set app version
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        val appVersionTxt: TextView = findViewById(R.id.app_version_txt)
        appVersionTxt.text = "Q.Note v$version"
        // The credit string is added on a second line under the version text.
        appVersionTxt.append("\n" + getString(R.string.credit))


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Posting to the main looper runs the Runnable on the UI thread, where starting an
        // activity is allowed.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                startActivity(
                    Intent(
                        this@SplashScreen,
                        LoginHandler::class.java
                    )
                )
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish()
            }
        }, daleyTime)
    }
}
