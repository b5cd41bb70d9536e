package com.obledor.qnote

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.MenuBuilder
import com.firebase.ui.auth.AuthUI
import com.google.android.material.navigation.NavigationView
import com.obledor.qnote.model.Note
import com.obledor.qnote.model.NoteAdapter
import com.obledor.qnote.ui.SplashScreen
import com.obledor.qnote.utils.PrefManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

/**
 * Plays the Android host's part under Robolectric and no more: starts each activity the app asks
 * for (resolving implicit intents through the manifest), hands a finished activity's result back to
 * the one that asked for it, and can keep a PNG of a screen.
 */
class AppHost(private val shots: File? = null) {
    val app = RuntimeEnvironment.getApplication()!!
    val launched = ArrayList<Activity>()
    private var shotCount = 0

    init {
        // FileProvider keeps its folders for the process, but each test here gets new ones.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // As Android does when the app's process starts: the manifest's content providers (Picasso's, FileProvider) are created first.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    fun idle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun launch(intent: Intent): Activity {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(intent)).setup().get()
        idle()
        shot(activity)
        launched += activity
        return activity
    }

    /** Starts the activity the app asked for last, if any. */
    fun next(): Activity? = shadowOf(app).nextStartedActivity?.let { launch(it) }

    /** From the launcher: splash, LoginHandler, the stand-in sign-in screen with [email]; returns what opens next. */
    fun signIn(email: String, firstLaunch: Boolean = false): Activity? {
        if (!firstLaunch) PrefManager(app).isFirstTimeLaunch = false
        AuthUI.getInstance().signOut(app)
        launch(Intent(app, SplashScreen::class.java))
        idle(1000)
        val login = next()!!
        val request = shadowOf(app).nextStartedActivity
        val screen = launch(request)
        find<EditText>(screen.window.decorView).setText(email)
        find<Button>(screen.window.decorView).performClick()
        shadowOf(login).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
        return next()
    }

    /** Signs [email] in from the launcher, past the slider, to the notes list. */
    fun main(email: String) = (signIn(email) as MainActivity).also { idle() }

    /** Saves a note through the app's own Note.add. */
    fun add(main: MainActivity, title: String, content: String, mood: String? = null, payload: String? = null) {
        Note.add(main, Note(null, title, content, null, false, null, mood, payload))
        idle()
    }

    /** Picks [item] in the drawer. */
    fun drawer(main: MainActivity, item: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.notesViewRV)

    fun notes(main: MainActivity) = (list(main).adapter as NoteAdapter).let { a -> (0 until a.itemCount).map { a.getItem(it) } }

    fun card(main: MainActivity, position: Int) =
        list(main).findViewHolderForAdapterPosition(position) as NoteAdapter.ViewHolder

    /** Picks [title] in the card menu of the note at [position]. */
    fun cardMenu(main: MainActivity, position: Int, title: String) {
        card(main, position).view.findViewById<View>(R.id.menuIcon).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }, 0)
        idle()
    }

    fun fragment(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.NavHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Answers the password dialog. */
    fun password(text: String) {
        dialog().findViewById<EditText>(R.id.input).setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Answers what [activity] last started for a result (a picker, the camera), as that app would. */
    fun answer(activity: Activity, code: Int, data: Intent?) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        idle()
    }

    /** Answers [activity]'s last permission request, as the user would. */
    fun permit(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        idle()
    }

    fun shot(activity: Activity) {
        val dir = shots ?: return
        val root = activity.window.decorView
        if (root.width == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        dir.mkdirs()
        File(dir, "%02d-%s.png".format(++shotCount, activity.javaClass.simpleName)).outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        inline fun <reified T : View> find(view: View): T = all<T>(view).first()

        inline fun <reified T : View> all(view: View): List<T> = views(view).filterIsInstance<T>()

        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }
}
