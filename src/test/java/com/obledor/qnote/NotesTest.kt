/*
 * Exercises notes end to end through the UI: list order and search, the viewer dialog, adding and
 * editing with a colour or a picture, password locking, and deleting behind a confirmation. Notes
 * are seeded through host.add, which calls the app's own Note.add, and read back from the list
 * adapter through host.notes. Each assertion therefore checks the stored note and its card after
 * host.idle has let updates land. host.answer and host.permit deliver gallery and camera results
 * and permission answers to the activity, as the picker, the camera and the user would.
 */
package com.obledor.qnote

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.flask.colorpicker.ColorPickerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obledor.qnote.database.AttachmentHandler
import com.obledor.qnote.model.Note
import com.obledor.qnote.model.NoteAdapter
import com.obledor.qnote.security.Cipher
import com.obledor.qnote.ui.fragments.AddFragment
import com.obledor.qnote.ui.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesTest {
    /**
     * JUnit makes a new NotesTest for each test method, so each test gets its own AppHost.
     */
    private val host = AppHost()

    /**
     * Selects the bottom bar's add tab, idles until navigation has run, and returns the
     * AddFragment's root view so that its buttons can be clicked.
     */
    private fun openAdd(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.nav_view_bottom).selectedItemId = R.id.nav_add_fragment
        host.idle()
        return host.fragment(main).requireView()
    }

    @Test
    fun listIsOrderedByTitleAndSearchNarrowsItToTitlesStartingWithTheText() {
        val main = host.main("list@example.com")
        // The notes are added out of order; the list shows them sorted by title, ascending.
        for (title in listOf("pear", "apple", "peach")) host.add(main, title, "fruit")
        assertEquals(listOf("apple", "peach", "pear"), host.notes(main).map { it.title })
        val all = host.list(main).adapter as NoteAdapter
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.topMenu_app_bar_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("pe", false)
        host.idle()
        assertEquals(listOf("peach", "pear"), host.notes(main).map { it.title })
        // The replaced list stops listening, and only the shown list's swipe helper is attached.
        assertFalse(all.snapshots.isListening(all))
        // The ItemTouchHelper that handles swipes is itself an ItemDecoration, so a count of 1
        // means only one swipe helper is attached.
        assertEquals(1, host.list(main).itemDecorationCount)
        // The search's close (x) button.
        search.actionView!!.findViewById<View>(Resources.getSystem().getIdentifier("search_close_btn", "id", "android")).performClick()
        host.idle()
        // Closing the search brings back all three notes.
        assertEquals(3, host.notes(main).size)
    }

    @Test
    fun tappingANoteShowsItsTextOrPictureAndEditOpensTheEditor() {
        val main = host.main("view@example.com")
        host.add(main, "memo", "hello")
        // An 8x8 red bitmap, encoded by AttachmentHandler.bitmapToString, becomes the payload of
        // an IMAGE note.
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        host.add(main, "photo", "", Note.Moods.IMAGE.name, AttachmentHandler.bitmapToString(picture))
        // Sorted by title, "memo" comes before "photo", so the text note is at position 0.
        host.card(main, 0).noteContent.performClick()
        assertEquals("hello", host.dialog().findViewById<TextView>(R.id.noteViewerContent).text.toString())
        // A text note keeps the viewer's image view hidden.
        assertEquals(View.GONE, host.dialog().findViewById<ImageView>(R.id.noteViewerImage).visibility)
        host.dialog().dismiss()
        host.card(main, 1).noteContent.performClick()
        val shown = (host.dialog().findViewById<ImageView>(R.id.noteViewerImage).drawable as BitmapDrawable).bitmap
        assertEquals(8, shown.width)
        // The thresholds, red above 240 and green below 16, allow small colour changes from
        // encoding and decoding the picture.
        assertTrue(Color.red(shown.getPixel(4, 4)) > 240 && Color.green(shown.getPixel(4, 4)) < 16)
        // The viewer's positive button opens the note in AddFragment with its title filled in.
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(host.fragment(main) is AddFragment)
        assertEquals("photo", host.fragment(main).requireView().findViewById<TextView>(R.id.inputTitle).text.toString())
    }

    @Test
    fun addRefusesEmptyContentAndSavesTitleContentAndColourAndEditUpdatesTheSameNote() {
        val main = host.main("add@example.com")
        var view = openAdd(main)
        // Saving with no content is refused with a toast.
        view.findViewById<Button>(R.id.saveBtn).performClick()
        assertEquals("Can't add Empty Note", ShadowToast.getTextOfLatestToast())
        // The audio attachment only shows "Soon".
        view.findViewById<View>(R.id.attach_fb_audio).performClick()
        assertEquals("Soon", ShadowToast.getTextOfLatestToast())
        view.findViewById<View>(R.id.colorsPickerBtn).performClick()
        val picker = AppHost.find<ColorPickerView>(host.dialog().window!!.decorView)
        // Clicks the picker's child at index 3; both the saved colour and the card's background
        // must then equal picker.colors[3].
        picker.getChildAt(3).performClick()
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        view.findViewById<EditText>(R.id.inputContent).setText("milk")
        view.findViewById<Button>(R.id.saveBtn).performClick()
        host.idle()
        val saved = host.notes(main).single()
        // A note saved without a title gets the note_no_title text as its title.
        assertEquals(main.getString(R.string.note_no_title), saved.title)
        assertEquals("milk", saved.content)
        assertEquals(picker.colors[3], saved.color)
        assertEquals(picker.colors[3], (host.card(main, 0).mCardView as CardView).cardBackgroundColor.defaultColor)

        host.cardMenu(main, 0, "Edit")
        view = host.fragment(main).requireView()
        view.findViewById<EditText>(R.id.inputContent).setText("eggs")
        // Leaving the editor with back saves the change; single() and the matching id show that
        // the existing note was updated rather than a second one added.
        main.onBackPressedDispatcher.onBackPressed()
        host.idle()
        val edited = host.notes(main).single()
        assertEquals("eggs", edited.content)
        assertEquals(saved.id, edited.id)
    }

    @Test
    fun imageComesFromTheGalleryOrTheCameraAfterThePermission() {
        val main = host.main("image@example.com")
        var view = openAdd(main)
        // A 30x20 PNG in the cache directory serves as the gallery's answer.
        val file = File(main.cacheDir, "pick.png")
        file.outputStream().use {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        view.findViewById<View>(R.id.attach_fb_image).performClick()
        // The result goes to the activity, which started the picker, and the chosen picture then
        // shows in the attachment box.
        host.answer(main, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.attachBoxLayout).visibility)
        assertEquals(30, ((view.findViewById<ImageView>(R.id.uploadedImageView)).drawable as BitmapDrawable).bitmap.width)

        view.findViewById<Button>(R.id.deleteImageBtn).performClick()
        view.findViewById<View>(R.id.attach_fb_cam).performClick()
        // Granting the permission shows a toast; the camera request it starts is answered next.
        host.permit(main, true)
        assertEquals("camera permission granted", ShadowToast.getTextOfLatestToast())
        // A 12x9 camera thumbnail under "data" replaces the deleted gallery picture, so the saved
        // note is an IMAGE note with a 12-pixel-wide image.
        host.answer(main, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888)))
        view.findViewById<Button>(R.id.saveBtn).performClick()
        host.idle()
        val note = host.notes(main).single()
        assertEquals(Note.Moods.IMAGE.name, note.mood)
        assertEquals(12, note.getImage(main)!!.width)

        host.cardMenu(main, 0, "Edit")
        view = host.fragment(main).requireView()
        view.findViewById<Button>(R.id.deleteImageBtn).performClick()
        view.findViewById<EditText>(R.id.inputContent).setText("no picture")
        view.findViewById<Button>(R.id.saveBtn).performClick()
        host.idle()
        // Deleting the picture while editing turns the note back into TEXT with an empty payload.
        assertEquals(Note.Moods.TEXT.name to "", host.notes(main).single().let { it.mood to it.payload })
    }

    @Test
    fun lockEncryptsTheContentAndOnlyTheRightPasswordUnlocksIt() {
        val main = host.main("lock@example.com")
        host.add(main, "secret", "the code is 42")
        host.cardMenu(main, 0, "Lock/Unlock")
        // Locking with "pass" stores a changed content, and the card shows the locked_content text
        // in place of the note's text.
        host.password("pass")
        val locked = host.notes(main).single()
        assertTrue(locked.lock)
        assertTrue(locked.content != "the code is 42")
        assertEquals(main.getString(R.string.locked_content), host.card(main, 0).noteContent.text.toString())

        host.cardMenu(main, 0, "Edit")
        // Editing is refused while the note is locked.
        assertEquals("Can't Edit Locked Notes", ShadowToast.getTextOfLatestToast())
        host.dialog().dismiss()

        host.card(main, 0).noteContent.performClick()
        // A wrong password shows a toast and leaves the note locked.
        host.password("wrong")
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast())
        assertTrue(host.notes(main).single().lock)
        host.card(main, 0).noteContent.performClick()
        // The right password restores the original text and clears the lock.
        host.password("pass")
        assertEquals("the code is 42", host.notes(main).single().content)
        assertTrue(!host.notes(main).single().lock)

        // A picture note without text locks and unlocks too; its card may reuse the locked card's view.
        host.add(main, "photo", "", Note.Moods.IMAGE.name, "")
        // compoundDrawables[0] is the title's left drawable; it must be empty for this unlocked
        // note.
        assertNull(host.card(main, 0).noteTitle.compoundDrawables[0])
        host.cardMenu(main, 0, "Lock/Unlock")
        host.password("pass")
        host.card(main, 0).noteContent.performClick()
        host.password("pass")
        assertEquals("photo" to false, host.notes(main)[0].let { it.title to it.lock })
        // A direct Cipher round trip with the same password returns the original text.
        assertEquals("the code is 42", Cipher().let { it.decrypt(it.encrypt("the code is 42", "pass"), "pass") })
    }

    @Test
    fun deleteAsksFirstAndCancellingKeepsTheNote() {
        val main = host.main("delete@example.com")
        host.add(main, "gone", "soon")
        host.cardMenu(main, 0, "Delete")
        // Cancelling the dialog acts like saying no, so the note stays.
        host.dialog().cancel()
        host.idle()
        assertEquals(1, host.notes(main).size)
        host.cardMenu(main, 0, "Delete")
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        // Confirming deletes the note and leaves the home list empty.
        assertTrue(host.fragment(main) is HomeFragment)
        assertEquals(0, host.notes(main).size)

        // "c" moves down when "a" is added above it; its menu still deletes "c".
        for (title in listOf("b", "c", "a")) host.add(main, title, "text")
        host.cardMenu(main, 2, "Delete")
        host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        // Sorted, the notes are a, b, c, so position 2 is "c", and only a and b remain.
        assertEquals(listOf("a", "b"), host.notes(main).map { it.title })
    }
}
