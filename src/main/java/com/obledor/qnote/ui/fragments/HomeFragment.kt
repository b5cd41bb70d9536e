/*
 * Shows the user's notes from Firestore in a two-column staggered grid, filtered by the search
 * box, and sends the user to the editor, the QR export screen or a password dialog. onViewCreated
 * and every search-box change call loader, which swaps in a fresh adapter and swipe helper for the
 * current query. onStart and onStop then start and stop listening on whichever adapter is current.
 * Locked notes go through showPasswordAlertDialog, whose action string ("qr", "edit", "lock" or
 * "unlock") decides what follows a non-empty password.
 */
package com.obledor.qnote.ui.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SearchView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.obledor.qnote.MainActivity
import com.obledor.qnote.R
import com.obledor.qnote.model.Note
import com.obledor.qnote.model.NoteAdapter

class HomeFragment : Fragment() {
    lateinit var noteView: RecyclerView
    var notesAdapter: NoteAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var userInputPassword: String = ""
    var notes = ArrayList<Note>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    private val requestScannerCode = 777

    /**
     * mood is passed to the editor unchanged as "MoodCode"; the password path below always passes
     * 1.
     */
    fun editFragmentOpener(note: Note, mood: Int) {
        // A locked note is not opened directly; the "edit" dialog calls this method again after
        // unlock succeeds, and that call navigates only if note.lock now reads false.
        if (note.lock) {
            Toast.makeText(requireContext(), "Can't Edit Locked Notes", Toast.LENGTH_SHORT).show()
            showPasswordAlertDialog(note, "edit")
        } else {
            val bundle = bundleOf("InputNoteJson" to note.json, "MoodCode" to mood)
            findNavController().navigate(R.id.action_nav_home_to_nav_add_note, bundle)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An empty filter loads every note on first display.
        loader(view, "")
        //----------Hide the Keyboard on Home--------------
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the fragment view's window token, so any keyboard left open by the previous screen
        // is closed.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    //////////////////MENU IN UPPER RIGHT
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val item: MenuItem = menu.findItem(R.id.topMenu_app_bar_search)
            val searchView: SearchView = item.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets the SearchView carry out its default submit handling after the
            // list is reloaded.
            override fun onQueryTextSubmit(query: String?): Boolean {
                loader(requireView(), query?: "")
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                loader(requireView(), newText?: "")
                return false
            }
        })
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Closing the search reloads with an empty filter, so the full list comes back.
                loader(requireView(), "")
                return false
            }
        } )
    }

    /**
     * This starts as the full list, but loader replaces it on every call, so it always holds the
     * options of the current query.
     */
    var viewNotes: FirestoreRecyclerOptions<Note> =
        Note.returnAllNotes()

    /**
     * Builds a new adapter and swipe helper on every call, so every search keystroke rebuilds the
     * list; the previous adapter stops listening and the previous helper is detached.
     */
    private fun loader(view: View, filter: String) {
        noteView = view.findViewById(R.id.notesViewRV)

        noteView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // Only an exact empty string selects all notes; a query such as "a" selects the filtered
        // options.
        viewNotes = if (filter == "") Note.returnAllNotes() else Note.returnFilteredNotes(filter)
        // The old adapter must stop listening before it is replaced, or both adapters would keep
        // receiving Firestore updates.
        notesAdapter?.stopListening()
        notesAdapter = NoteAdapter(this, viewNotes)
        noteView.adapter = notesAdapter
        val itemTouchHelperCallback: ItemTouchHelper.Callback = NoteAdapter.SimpleCallback(0,
            ItemTouchHelper.LEFT.or(ItemTouchHelper.RIGHT),
            requireContext(),
            notesAdapter!!
        )

        // Detaching the previous helper keeps swipe handlers from piling up on the same
        // RecyclerView after repeated searches.
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper!!.attachToRecyclerView(noteView)
        // The new adapter receives no data until listening starts, because onStart has already run
        // for the old adapter.
        notesAdapter!!.startListening()
        (activity as MainActivity).updateUIByFireStore(requireView())
    }

    fun showPasswordAlertDialog(note: Note, action: String) {
        // alert dialog
        val builder = AlertDialog.Builder(requireContext())
        // The title reads the lock flag before any action, so a locked note asks for the unlock
        // password.
        builder.setTitle("Enter ${if (note.lock) "unlock" else "lock"} Password")
        val viewInflated: View = LayoutInflater.from(requireContext())
            .inflate(
                R.layout.password_dialog,
                requireView().findViewById<ViewGroup>(android.R.id.content),
                false
            )
        // Set up the input
        val input = viewInflated.findViewById<EditText>(R.id.input)
        builder.setView(viewInflated)
        // Cleared so that text from an earlier dialog cannot carry into this one.
        userInputPassword = ""
        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                userInputPassword = input.text.toString()
                // An empty entry just closes the dialog, without acting or refreshing the list.
                if (userInputPassword != "") {
                    if (action == "qr") {
                        // For "qr" the note is locked with the typed password before its QR
                        // payload is read for export.
                        note.lock(requireContext(), userInputPassword)
                        viewQRFragmentOpener(note)
                    }
                    if (action == "edit") {
                        if (note.unlock(requireContext(), userInputPassword)) editFragmentOpener(
                            note,
                            1
                        )
                    }
                    if (action == "lock") {
                        note.lock(context, userInputPassword)
                    }
                    if (action == "unlock") {
                        // The typed password is checked by decrypting: unlock fails on a wrong one.
                        if (!note.unlock(
                            context,
                            userInputPassword
                        )) Toast.makeText(
                            context,
                            "Wrong Password",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Redraws every item so that any change to a note's lock state shows up in the
                    // grid.
                    notesAdapter!!.notifyDataSetChanged()
                }
            })
        builder.setNegativeButton(android.R.string.cancel,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
                // Cancelling also redraws every item, even though nothing was changed.
                notesAdapter!!.notifyDataSetChanged()
            })
        builder.show()
    }

    fun viewQRFragmentOpener(note: Note) {
        val qrJson = note.qrJson
        // An empty payload means there is nothing to export, so no navigation happens.
        if (qrJson == "") return
        val bundle = bundleOf("JsonInput" to qrJson)
        findNavController().navigate(R.id.action_nav_home_to_nav_export, bundle)
    }

    override fun onStart() {
        super.onStart()
        // Relies on onViewCreated having already run loader; the adapter is null until then.
        notesAdapter!!.startListening()
    }

    override fun onStop() {
        // Stops listening before the superclass call, matching onStart, so a stopped screen gets
        // no updates.
        notesAdapter!!.stopListening()
        super.onStop()
    }

}
