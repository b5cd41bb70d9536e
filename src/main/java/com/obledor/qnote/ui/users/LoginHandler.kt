/*
 * Gates entry to the app on a Firebase sign-in. An already signed-in user goes straight to
 * MainActivity. Otherwise the FirebaseUI sign-in screen opens with email, Google and Facebook
 * providers, and its outcome comes back through onActivityResult under a fixed request code. On
 * success, a first launch routes to the welcome slider, clears the first-launch flag and adds a
 * welcome note; later launches open MainActivity. This activity finishes after success or failure.
 */
package com.obledor.qnote.ui.users

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.obledor.qnote.MainActivity
import com.obledor.qnote.R
import com.obledor.qnote.model.Note
import com.obledor.qnote.ui.WelcomeSlider
import com.obledor.qnote.utils.AppInfo
import com.obledor.qnote.utils.PrefManager

class LoginHandler : AppCompatActivity() {
    /**
     * Only results carrying this code are handled in onActivityResult; any other request code is
     * passed to super and otherwise ignored.
     */
    private val reqCodeLoginScreen = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_handler)

        if (FirebaseAuth.getInstance().currentUser != null){
            startActivity(Intent(this,MainActivity::class.java))
            // finish removes this screen from the back stack, so Back from MainActivity does not
            // return to an empty login page.
            finish()
        }else{
            startLoginUi()

        }
    }

    private fun startLoginUi() {
        val providers = arrayListOf(
            AuthUI.IdpConfig.EmailBuilder().build(),
            AuthUI.IdpConfig.GoogleBuilder().build(),
            AuthUI.IdpConfig.FacebookBuilder().setPermissions(emptyList()).build())
        // The built intent is started for a result rather than plainly, which is what routes the
        // outcome back to onActivityResult with reqCodeLoginScreen.
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.qnote_icon) // Set logo drawable
                .setIsSmartLockEnabled(false) // Disable SmartLock
                .setTosAndPrivacyPolicyUrls("http://policy.example/terms"
                    , "http://policy.example/terms").build(),
            reqCodeLoginScreen)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == reqCodeLoginScreen) {
            // The response is parsed before checking the result code but is only read on the
            // failure path. There it may be null, and the safe calls then hand a null message to
            // the toast.
            val  response = IdpResponse.fromResultIntent(data)

            if (resultCode == Activity.RESULT_OK) {
                onLoginSuccess()
            } else {
                // A null response means the user cancelled the sign-in
                Toast.makeText(this,response?.error?.message,Toast.LENGTH_SHORT).show()
                onLoginFailed()
            }
        }
    }

    companion object {

    }

    private fun onLoginSuccess() {
        Toast.makeText(this,"login Done",Toast.LENGTH_SHORT).show()
        // The flag is cleared right after starting the slider, so every later successful login
        // takes the MainActivity branch. The welcome note is added at that same point, so it is
        // added only once per flag reset.
        if (PrefManager(this).isFirstTimeLaunch){
            startActivity(Intent(this,WelcomeSlider::class.java));
            PrefManager(this).isFirstTimeLaunch = false
            // Note.add receives this activity as context and the shared AppInfo.welcomeNote.
            Note.add(this,AppInfo.welcomeNote)
        }else{
            startActivity(Intent(this,MainActivity::class.java));
        }
        // Both branches end here, so the login screen never stays under the next screen.
        finish()
    }

    private fun onLoginFailed() {
        Toast.makeText(this,"login failed",Toast.LENGTH_SHORT).show()
        // Failure also closes the activity, leaving whatever screen launched it in front.
        finish()
    }
}
