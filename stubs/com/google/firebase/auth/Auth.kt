// Stand-in for Firebase Authentication: the signed-in user is kept in memory for this process;
// StandInSignInActivity (com.firebase.ui.auth) signs users in by e-mail.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        internal set

    fun signOut() { currentUser = null }

    companion object {
        private val inst = FirebaseAuth()
        fun getInstance() = inst
    }
}

// The same e-mail (in any case) always gets the same uid.
class FirebaseUser internal constructor(val email: String) {
    val uid = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
        .joinToString("") { "%02x".format(it) }.take(28)
    var displayName: String? = email.substringBefore('@')
        private set
    val photoUrl: Uri? = null
    val isAnonymous = false

    fun delete(): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        displayName = request.displayName ?: displayName
        return Tasks.forResult(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var name: String? = null
        fun setDisplayName(name: String?) = apply { this.name = name }
        fun build() = UserProfileChangeRequest(name)
    }
}
