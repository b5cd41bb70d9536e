// Stand-in for Firebase Analytics: nothing is recorded or sent.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        private val inst = FirebaseAnalytics()
        fun getInstance(context: Context) = inst
    }
}
