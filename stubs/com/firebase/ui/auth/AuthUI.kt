// Stand-in for FirebaseUI Auth: the sign-in intent opens StandInSignInActivity, a plain screen
// that signs in whatever e-mail is typed; no provider is contacted.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class AuthUI private constructor() {
    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        // The task completes at once and only Firebase Auth is signed out; FirebaseUI also signs
        // out of the identity providers.
        return Tasks.forResult(null)
    }

    class IdpConfig private constructor() {
        class EmailBuilder { fun build() = IdpConfig() }
        class GoogleBuilder { fun build() = IdpConfig() }
        class FacebookBuilder {
            fun setPermissions(permissions: List<String>) = this
            fun build() = IdpConfig()
        }
    }

    class SignInIntentBuilder internal constructor() {
        fun setAvailableProviders(providers: List<IdpConfig>) = this
        fun setLogo(logo: Int) = this
        fun setIsSmartLockEnabled(enabled: Boolean) = this
        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = this
        /**
         * Only an action is set, and the providers, logo and links above are ignored; FirebaseUI's
         * builder targets its own sign-in activity with them.
         */
        fun build() = Intent("com.firebase.ui.auth.action.SIGN_IN")
    }

    companion object {
        private val inst = AuthUI()
        fun getInstance() = inst
    }
}

// Read from a sign-in result; null when the screen was left with Back.
class IdpResponse private constructor(val error: Exception?) {
    companion object {
        internal const val ERROR = "error"
        fun fromResultIntent(data: Intent?) = data?.let { IdpResponse(it.getStringExtra(ERROR)?.let(::Exception)) }
    }
}

// "Sign in" signs the typed e-mail in (RESULT_OK); an empty e-mail, or Back, signs nobody in
// (RESULT_CANCELED).
class StandInSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = EditText(this).apply {
            hint = "E-mail"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val signIn = Button(this).apply { text = "Sign in" }
        signIn.setOnClickListener {
            val text = email.text.toString().trim()
            if (text.isEmpty()) {
                setResult(RESULT_CANCELED, Intent().putExtra(IdpResponse.ERROR, "No e-mail entered"))
            } else {
                FirebaseAuth.getInstance().currentUser = FirebaseUser(text)
                setResult(RESULT_OK, Intent())
            }
            finish()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(email)
            addView(signIn)
        })
    }
}
