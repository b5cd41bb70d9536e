/*
 * App-wide constants and shared helpers live in a companion object. It holds fixed texts, point
 * defaults and two prebuilt Note values, along with a theme background lookup, an in-app review
 * prompt and two information dialogs. The note fields are built once when the companion
 * initializes. The background lookup maps PrefManager.selectedTheme, the same index ThemesAdopter
 * saves, onto a two-entry list. Both dialogs are shown at once and then closed by a main-thread
 * handler after thirty seconds unless the user closes them first.
 */
package com.obledor.qnote.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.core.content.res.ResourcesCompat
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.obledor.qnote.R
import com.obledor.qnote.model.Note
import java.net.URL
import android.widget.Toast

class AppInfo {
    companion object{
        const val appName = "Q.Note : Secure Notes With QR "
        const val defaultUserPoints = 20
        const val defaultGiftPoints = 10
        const val appGiftNoteTitle = "Q.Note Gift Note"
        /**
         * appLink is turned into text inside appGiftNoteContent during initialization, so
         * assigning a new URL later does not change that content or giftNote.
         */
        var appLink = URL("http://app.example/download")
        var appGiftNoteContent = "\n" +
                "Let me recommend you this application\n" +
                " the smart way to share your notes \n\n" +
                appLink

        /**
         * giftNote has no id, password, colour, mood or payload and is unlocked. Its content is
         * the string captured at initialization.
         */
        var giftNote = Note(id = null,
            title = appGiftNoteTitle,
            content = appGiftNoteContent, password = null,
            lock = false, color = null,
            mood = null, payload = null)
        /**
         * welcomeNote is the note LoginHandler adds on the first successful login.
         */
        var welcomeNote = Note(id = null,
            title = "Welcome to Q.Note \uD83D\uDC4B\uD83C\uDFFB\uD83D\uDC4B\uD83C\uDFFB"
        , content = "New , Easy and Secure way to save & share your Notes and Ideas between your friends or team with just QR",
            password = null,
            lock = false, color = null,
            mood = null, payload = null)

        /**
         * Both drawables are loaded on every call even though only one is returned. Index 0
         * selects main_background_dark and 1 selects main_background_white; only those two indices
         * have an entry in the list.
         */
        fun getAppBackgroundImage(context: Context): Drawable? {
            val mThemes = arrayListOf (
                ResourcesCompat.getDrawable(context.resources,R.drawable.main_background_dark,null),
                ResourcesCompat.getDrawable(context.resources,R.drawable.main_background_white,null))
            return mThemes.get(PrefManager(context).selectedTheme)

        }
        /**
         * requestReviewFlow is asynchronous. When that request fails, nothing happens and no toast
         * is shown; when it succeeds, the review flow is launched. The toast then appears whenever
         * the launch task completes, without reading its outcome.
         */
        fun askRatings(activity: Activity) {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo : ReviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        // The flow has finished, whatever the result
                        Toast.makeText(activity,"Already Rated ... Thank you",Toast.LENGTH_SHORT).show()

                    }
                }
            }
        }
        /**
         * show() both builds and displays the dialog at once; the empty positive-button lambda
         * relies on AlertDialog's default dismissal when a button is pressed.
         */
        fun showHowToUseInfoAlert(context: Context){
            val alert = AlertDialog.Builder(context)
                .setTitle("Welcome To Q.Note")
                .setMessage("you can control any note by just swipe it to right to Lock or left to Delete\n" +
                        "Click any note to view")
                .setIcon(R.drawable.ic_info)
                .setPositiveButton("Ok") { _, _ -> }
                .show()
            // Using the main looper makes the delayed runnable run on the UI thread, where
            // dismissing a dialog is allowed, whatever thread the caller is on.
            val handler = Handler(Looper.getMainLooper())
            val runnable = Runnable {
                // The check skips dismissing when the dialog is already gone.
                if (alert.isShowing){
                    alert.dismiss()
                }

            }
            // Closing the dialog early removes the pending runnable, so it does not keep the
            // dialog referenced for the rest of the thirty seconds.
            alert.setOnDismissListener {
                handler.removeCallbacks(runnable)
            }
            // 30000 ms means the dialog closes itself after 30 seconds.
            handler.postDelayed(runnable, 30000)
        }
        /**
         * getPackageInfo throws NameNotFoundException when the package name is not found; the
         * annotation declares that exception for Java callers.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun showAboutInfoAlert(context: Context){
            val packageInfo = context.packageManager. getPackageInfo(context.packageName, 0)
            // versionName may be null, in which case the template prints "vnull".
            val version = packageInfo.versionName
            val  alert = AlertDialog.Builder(context)
                .setTitle("Q.Note")
                .setMessage("Q.Note : Secure Notes With QR \n" +
                        "v${version}\n" +
                        "\n" +
                        "Create a Secure Note and Share it with Just QR Scan\n" +
                        "\n" +
                        "Q.Note is a unique Notes App that's\n" +
                        "Use QR code to share your notes and use one of best security and encryption technology to insure that your data is only accessable by you or anyone you sharing your QR with\n" +
                        "\n" +
                        "With Q.Note you can\n" +
                        "#Share notes as QR pic with your team\n" +
                        "#print the note and share it as hard copy\n" +
                        "#leave secure notes to your friends\n" +
                        "\n" +
                        "And many more \n" +
                        "\n" +
                        "You can share text or pic and soon audio notes \uD83C\uDFB6\n" )
                .setIcon(R.drawable.ic_info)
                .setPositiveButton("Ok") { _, _ -> }
                .show()

            // The about dialog uses the same thirty-second auto-dismiss as showHowToUseInfoAlert:
            // a main-looper handler, a guarded dismiss, and callback removal when the dialog
            // closes early.
            val handler = Handler(Looper.getMainLooper())
            val runnable = Runnable {
                if (alert.isShowing){
                    alert.dismiss()
                }

            }
            alert.setOnDismissListener {
                handler.removeCallbacks(runnable)
            }
            handler.postDelayed(runnable, 30000)
        }



    }
}
