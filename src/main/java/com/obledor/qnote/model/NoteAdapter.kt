/*
 * Shows the user's Firestore note documents as cards in the home fragment's RecyclerView and turns
 * taps, popup-menu choices and swipes on a card into actions that the fragment carries out. Most
 * actions re-read the snapshot at the holder's current adapter position and rebuild a Note from
 * its raw fields with getNoteFromData. Lock and unlock go through the fragment's password dialog.
 * Edit and QR open fragments through the fragment. Delete asks for confirmation, removes the
 * document reference and then navigates home again. The swipe callback first records a direction
 * in its action field while drawing, and onSwiped later acts on that field.
 */
package com.obledor.qnote.model

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.DocumentSnapshot
import com.obledor.qnote.R
import com.obledor.qnote.database.PointHelper
import com.obledor.qnote.ui.fragments.HomeFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Items come from the FirestoreRecyclerOptions, and `snapshots` gives the raw DocumentSnapshot for
 * each position.
 */
class NoteAdapter(
    val fragment: HomeFragment,
    options: FirestoreRecyclerOptions<Note>
) : FirestoreRecyclerAdapter<Note, NoteAdapter.ViewHolder>(
    options
) {
    /**
     * Looks up the card's views once per inflated row so that rebinding does not search the layout
     * again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var noteTitle: TextView = itemView.findViewById(R.id.note_title)
        var noteContent: TextView = itemView.findViewById(R.id.note_content)
        var view: View = itemView
        var mCardView: CardView = itemView.findViewById(R.id.noteCard)
    }

    /**
     * Swiping right starts lock or unlock, and swiping left starts delete. Dragging is disabled
     * because onMove returns false.
     */
    class SimpleCallback(
        dragDirs: Int, swipeDirs: Int
        , val context: Context, val notesAdapter: NoteAdapter
    ) :
        ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
        // 1 = lock/unlock (swipe right), -1 = delete (swipe left)
        private var action = 0
        /**
         * Kept so that onChildDraw can resolve colors and drawables on every frame without needing
         * a context.
         */
        private val resources: Resources = context.resources

        /**
         * Starts as the delete icon. onChildDraw replaces it according to the swipe direction
         * before it is drawn.
         */
        private var icon: Drawable? = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_delete,
            null
        )
        /**
         * A single ColorDrawable is reused across frames. Only its color and bounds change.
         */
        private var background =
            ColorDrawable(resources.getColor(R.color.design_default_color_error, null))

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returning false means no move is ever accepted.
            return false
        }

        /**
         * The direction argument is not read. The choice comes from action, which onChildDraw last
         * set from the sign of dX. A swipe that is never drawn with a non-zero dX leaves action at
         * 0, and nothing happens.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if (action == 1) {
                Toast.makeText(viewHolder.itemView.context, "swipe to Lock / Unlock", Toast.LENGTH_SHORT).show()
                notesAdapter.lockOrUnlockNoteAction(viewHolder.adapterPosition)
            } else if (action == -1) {
                Toast.makeText(viewHolder.itemView.context, "swipe to Delete", Toast.LENGTH_SHORT).show()
                notesAdapter.deleteItem(viewHolder.adapterPosition)
            }
        }

        override fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDraw(
                c, recyclerView, viewHolder, dX, dY,
                actionState, isCurrentlyActive
            )
            val itemView = viewHolder.itemView
            val backgroundCornerOffset = 20
            // The same value serves as the horizontal inset, so the icon sits as far from the
            // card's side edge as from its top. It is measured with whichever icon was set last.
            // Example: a 200 px row with a 36 px icon gives a margin of 82 and vertical bounds of
            // top+82 to top+118.
            val iconMargin = (itemView.height - icon!!.intrinsicHeight) / 2
            val iconTop = itemView.top + (itemView.height - icon!!.intrinsicHeight) / 2
            val iconBottom = iconTop + icon!!.intrinsicHeight
            // Drawing decides the action. A positive dX is a right swipe toward lock or unlock.
            if (dX > 0) {
                background.color =
                    resources.getColor(R.color.swipeColorLockAndUnlock,null)
                icon = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_baseline_big_lock_36,
                    null
                )
                action = 1
                val iconLeft = itemView.left + iconMargin
                val iconRight = itemView.left + iconMargin + icon!!.intrinsicWidth
                icon!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                // The background grows from the left edge by dX plus 20 px, reaching under the
                // card's rounded corner. Example: with left=0 and dX=150, it spans 0 to 170.
                background.setBounds(
                    itemView.left, itemView.top,
                    itemView.left + dX.toInt() + backgroundCornerOffset,
                    itemView.bottom
                )
            } else if (dX < 0) {
                background.color =
                    resources.getColor(R.color.swipeColorDelete,null)
                icon = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_delete,
                    null
                )
                // Marks the pending swipe as a delete for onSwiped.
                action = -1
                val iconLeft = itemView.right - iconMargin - icon!!.intrinsicWidth
                val iconRight = itemView.right - iconMargin
                icon!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                // Mirrors the right swipe. Example: with right=1080 and dX=-150, the background
                // spans 910 to 1080.
                background.setBounds(
                    itemView.right + dX.toInt() - backgroundCornerOffset,
                    itemView.top, itemView.right, itemView.bottom
                )
            } else {
                // With no offset the background has empty bounds and draws nothing. The icon is
                // still drawn at whatever bounds it last had.
                background.setBounds(0, 0, 0, 0)
            }
            background.draw(c)
            icon!!.draw(c)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.note_view_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        note: Note
    ) {
        // Both TextViews get the stored text first. A locked note's content is overwritten below.
        holder.noteTitle.text = note.title
        holder.noteContent.text = note.content

        // Copies the document id into the bound Note. The QR menu item captures this object rather
        // than re-reading the snapshot.
        note.id = snapshots.getSnapshot(position).id
        if (note.lock) {
            holder.noteTitle
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_lock_24, 0, 0, 0)
            TextViewCompat.setCompoundDrawableTintList(
                holder.noteTitle, ColorStateList.valueOf(
                    Color.RED
                )
            )
            // Hides the real content of locked notes behind a fixed string.
            holder.noteContent.text = fragment.getString(R.string.locked_content)
        } else {
            // A recycled holder may still carry the icon of the note it showed before.
            holder.noteTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // Mood is stored as the enum's name string, so the check compares it against the name.
        // Every other mood clears the image marker, so recycled rows do not keep it.
        if (note.mood == Note.Moods.IMAGE.name) {
            holder.noteContent.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_baseline_image_24, 0, 0
            )
        } else {
            holder.noteContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        var color = note.color
        // A stored color of 0 is treated as unset and falls back to sky blue.
        if (color == 0) {
            color = holder.view.resources.getColor(R.color.noteColorSkyBlue, null)
        }
        holder.mCardView.setCardBackgroundColor(color)
        // The click handlers read the holder's current position when they fire, since notes added
        // or removed above move the row without binding it again.
        holder.noteContent.setOnClickListener {
            openNoteViewer(
                holder.adapterPosition,
                holder.view
            )
        }
        val menuIcon = holder.view
            .findViewById<ImageView>(R.id.menuIcon)
        // The menu is built anew on each tap, so its items reflect the note bound to this row at
        // tap time.
        menuIcon.setOnClickListener { v ->
            val popupMenu = PopupMenu(
                v.context, v
            )
            popupMenu.gravity = Gravity.END

            // setForceShowIcon exists only from API 29. On older versions the menu may show text
            // without icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                popupMenu.setForceShowIcon(true)
            }
            val menuItem = popupMenu.menu
                .add("Lock/Unlock")
                .setIcon(R.drawable.ic_baseline_lock_24)
            menuItem.setIconTintList(
                ColorStateList.valueOf(
                    menuIcon.resources.getColor(
                        R.color.swipeColorLockAndUnlock,null
                    )
                )
            )
                .setOnMenuItemClickListener { menuItem ->
                    lockOrUnlockNoteAction(holder.adapterPosition)
                    true
                }
            popupMenu.menu.add("Show QR")
                .setIcon(R.drawable.ic_qr_code_black_36dp)
                .setOnMenuItemClickListener {
                    // showing the QR of a locked note costs one point
                    if (note.lock) {
                        // The point balance is fetched inside a coroutine on the main dispatcher,
                        // so the toast and the fragment call run on the UI thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            val points = PointHelper.getPoints()
                            // The QR opens only when the balance is above 1, and one point is then
                            // taken. Example: 2 points opens it and leaves 1. With 1 point, only
                            // the toast is shown.
                            if (points > 1 && points != -1) {
                                PointHelper.addPoints(fragment.requireContext(), -1)
                                fragment.viewQRFragmentOpener(note)
                            } else {
                                Toast.makeText(
                                    fragment.context,
                                    "No Points for Encrypted Notes QR",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }.start()
                    } else {
                        // Unlocked notes open the QR view at no cost.
                        fragment.viewQRFragmentOpener(note)
                    }
                    true
                }
            val menuItemEdit = popupMenu.menu.add("Edit").setIcon(R.drawable.ic_edit)
            menuItemEdit.setIconTintList(
                ColorStateList.valueOf(
                    menuIcon.resources.getColor(
                        R.color.swipeColorEdit,null
                    )
                )
            )
                .setOnMenuItemClickListener { p1 ->
                    editNoteFragmentOpener(holder.adapterPosition)
                    true
                }
            val deleteMenuItem = popupMenu.menu.add("Delete")
                .setIcon(R.drawable.ic_delete)
            deleteMenuItem.setIconTintList(
                ColorStateList.valueOf(
                    menuIcon.resources.getColor(
                        R.color.swipeColorDelete,null
                    )
                )
            )
                .setOnMenuItemClickListener { p1 ->
                    deleteItem(holder.adapterPosition)
                    true
                }
            popupMenu.show()
        }
    }

    /**
     * The confirmation dialog uses the fragment's context.
     */
    fun deleteItem(position: Int) {
        val snapshot = snapshots.getSnapshot(position)
        val note = getNoteFromData(snapshot)
        AlertDialog.Builder(fragment.context)
            .setTitle("Are you sure ?")
            .setMessage("The Note and it attachment will be delete")
            .setPositiveButton("Delete") { dialogInterface, _ ->
                snapshots.getSnapshot(position).reference.delete()
            }
            .setOnDismissListener {
                // Runs whenever the dialog closes, whether or not Delete was pressed, so the home
                // destination is reopened in both cases.
                fragment.findNavController().navigate(R.id.action_nav_home_self)
            }
            .show()
    }
    
    /**
     * Loads the note fresh from the snapshot, so edits start from the stored fields rather than
     * the bound object.
     */
    private fun editNoteFragmentOpener(position: Int) {
        val snapshot = snapshots.getSnapshot(position)
        val note = getNoteFromData(snapshot)
        fragment.editFragmentOpener(note, 1)
    }

    /**
     * Taps on an unlocked note show its content in a dialog. Taps on a locked note start the
     * password flow instead.
     */
    private fun openNoteViewer(position: Int, view: View) {
        val snapshot = snapshots.getSnapshot(position)
        val note = getNoteFromData(snapshot)
        if (!note.lock) {
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle(note.title)
            val customLayout = LayoutInflater.from(view.context)
                .inflate(
                    R.layout.note_viewer_pop_layout,
                    view.findViewById(android.R.id.content), false
                )
            val noteViewerContent = customLayout.findViewById<TextView>(R.id.noteViewerContent)
            val noteViewerImage = customLayout.findViewById<ImageView>(R.id.noteViewerImage)
            noteViewerContent.text = note.content
            if (note.mood == Note.Moods.IMAGE.name) {
                // The bitmap comes from the Note itself, given the dialog layout's context.
                noteViewerImage.setImageBitmap(note.getImage(customLayout.context))
            } else {
                // Removes the image view from the layout, so text-only notes leave no empty space.
                noteViewerImage.visibility = View.GONE
            }
            builder.setView(customLayout)
            // add a button
            builder.setPositiveButton(
                "Edit"
            ) { dialog: DialogInterface, _: Int ->
                editNoteFragmentOpener(position)
                dialog.dismiss()
            }
            builder.setNegativeButton(
                android.R.string.cancel
            ) { dialog: DialogInterface, _: Int -> dialog.cancel() }
            builder.show()
        } else {
            lockOrUnlockNoteAction(position)
        }
    }

    /**
     * Passes the opposite of the current state as the mode, "unlock" for locked notes and "lock"
     * otherwise. The fragment's dialog does the rest.
     */
    fun lockOrUnlockNoteAction(position: Int) {
        val snapshot = snapshots.getSnapshot(position)
        val note = getNoteFromData(snapshot)
        fragment.showPasswordAlertDialog(note, if (note.lock) "unlock" else "lock")
    }

    /**
     * Each field goes through toString, so a missing key becomes the text "null". A missing lock
     * then reads as false. A missing or non-numeric color throws NumberFormatException. A snapshot
     * with no data throws at the `!!`.
     */
    private fun getNoteFromData(doc: DocumentSnapshot): Note {
        val m = doc.data
        return Note(
            doc.id,
            m!!["title"].toString(),
            m["content"].toString(),
            m["password"].toString(),
            m["lock"].toString().toBoolean(),
            m["color"].toString().toInt(),
            m["mood"].toString(),
            m["payload"].toString()
        )
    }
}
