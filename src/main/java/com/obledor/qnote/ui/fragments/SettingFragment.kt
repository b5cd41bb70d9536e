/*
 * Settings screen for the signed-in Firebase user: it shows their name, profile photo and points,
 * lets them rename themselves, offers background themes and deletes the account. onCreateView
 * inflates the layout and opts into the options menu, and onViewCreated binds the views and wires
 * the listeners. Account deletion runs on a worker thread: deleteAccount blocks on
 * deleteCollection, which pages through the notes ten documents at a time with deleteQueryBatch,
 * and then hands over to the activity's logoutAndDeleteUser. The user is read once, when the
 * fragment is constructed.
 */
package com.obledor.qnote.ui.fragments

import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Query
import com.google.android.gms.tasks.Tasks
import com.obledor.qnote.MainActivity
import com.obledor.qnote.R
import com.obledor.qnote.database.DBCollections
import com.obledor.qnote.database.PointHelper
import com.squareup.picasso.Picasso

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SettingFragment : Fragment() {

    /**
     * Captured at construction, so a later sign-in or sign-out is not seen here; the uses below
     * assert it is non-null.
     */
    private val appUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    lateinit var userName: TextView
    lateinit var userNameInput: TextInputEditText
    lateinit var userNameSaveButton: ImageView
    lateinit var userProfileImageView: ImageView
    lateinit var pointsView: TextView
    lateinit var deleteUserButton: Button
    lateinit var userSettingsImageView: ImageView
    lateinit var themeSelector : RecyclerView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so that onCreateOptionsMenu is called for this fragment, where the menu gets
        // emptied.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        userName = view.findViewById(R.id.setting_user_name_view)
        userNameInput = view.findViewById(R.id.setting_user_name_input)
        userProfileImageView = view.findViewById(R.id.setting_user_imag)
        userSettingsImageView = view.findViewById(R.id.setting_user_settings)
        pointsView = view.findViewById(R.id.setting_user_points)
        userNameSaveButton = view.findViewById(R.id.setting_user_save_name)
        deleteUserButton = view.findViewById(R.id.setting_user_delete)
        themeSelector = view.findViewById(R.id.themeSelectorRV)

        userSettingsImageView.visibility = View.INVISIBLE

        userName.text = appUser!!.displayName
//            user points field init
        CoroutineScope(Dispatchers.Main).launch {
            var points = PointHelper.getPoints()
            // -1 means the points are not available yet, so keep asking
            while (points == -1) {
                points = PointHelper.getPoints()
            }
            pointsView.text = "$points Points"
        }.start()
        // Shows the upload icon while the photo loads and the app icon if loading fails.
        Picasso
            .get()
            .load(appUser.photoUrl)
            .placeholder(R.drawable.ic_baseline_cloud_upload_24)
            .error(R.drawable.qnote_icon)
            .into(userProfileImageView)

        userNameSaveButton.setOnClickListener {
            changeUserName(userNameInput.text.toString())
        }
        deleteUserButton.setOnClickListener {
            // Only the positive button starts deletion; the negative button just lets the dialog
            // close.
            AlertDialog.Builder(view.context).setTitle("Are you sure ?")
                .setMessage("this Action will delete all your notes and data\nYour Shared notes and QRs will be invalidate ")
                .setPositiveButton("Yes"){dialog,_->
                    deleteAccount()
                }
                .setNegativeButton("No"){_,_->

                }
                .show()
        }
        themeSelector.layoutManager = LinearLayoutManager(view.context,LinearLayoutManager.HORIZONTAL,false)
        // The list order is dark background first, then white; the adapter also receives this
        // fragment.
        val drawable = arrayListOf<Drawable?>(ResourcesCompat.getDrawable(resources,R.drawable.main_background_dark,null),
            ResourcesCompat.getDrawable(resources,R.drawable.main_background_white,null))

        themeSelector.adapter =ThemesAdopter(this@SettingFragment,drawable)


        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item already in the menu, so this screen shows an empty options menu.
        menu.clear()
    }

    private fun changeUserName(newName: String) {
        // Only a completely empty input is ignored; a name of spaces is still sent.
        if (newName == "") return

        val profileUpdates = UserProfileChangeRequest.Builder()
            .setDisplayName(newName)

        appUser!!.updateProfile(profileUpdates.build())
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(requireContext(), "updated", Toast.LENGTH_SHORT).show()
                    // Reads the name back from the user object after a successful update; a failed
                    // update shows nothing.
                    userName.text = appUser?.displayName
                }
            }

    }

    internal fun deleteAccount() {
        // Taken while the fragment is attached, so leaving this screen meanwhile does no harm.
        val mainActivity = activity as MainActivity
        // Tasks.await cannot be called on the main thread, so the whole deletion runs on its own
        // thread.
        thread {
            try {
                runBlocking {
                    // All note batches are committed before the activity logout call runs.
                    deleteCollection(DBCollections.userNotesCollection)

                    mainActivity.logoutAndDeleteUser()
                }
            } catch (e: Exception) {
                // e.g. offline: the reads fail, and the user is told instead of the app crashing.
                mainActivity.runOnUiThread {
                    Toast.makeText(mainActivity, "Failed ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    internal fun deleteCollection(collection: CollectionReference) {

        // Ordering by document id gives a stable cursor for startAfter; e.g. 23 notes are removed
        // in pages of 10, 10 and 3, and the short last page ends the loop, while exactly 20 notes
        // take a third, empty read.
        var query = collection.orderBy(FieldPath.documentId()).limit(10)
        var snapshots = deleteQueryBatch(query)

        // a full batch means more documents may remain; continue after the last deleted one
        while (snapshots.size >= 10) {
            val lastDeleted = snapshots[snapshots.size - 1]
            // The cursor is the last id from the previous page, matching the documentId ordering.
            query = collection.orderBy(FieldPath.documentId()).startAfter(lastDeleted.id).limit(10)
            snapshots = deleteQueryBatch(query)
        }

    }

    private fun deleteQueryBatch(query: Query): List<DocumentSnapshot> {
        // Blocks until the read finishes; a failed read throws here and reaches the catch in
        // deleteAccount.
        val querySnapshot = Tasks.await(query.get())
        val batch = query.firestore.batch()

        for (snapshot in querySnapshot) {
            batch.delete(snapshot.reference)
        }

        // Waiting for the commit means the next page query no longer finds these documents.
        Tasks.await(batch.commit())

        // The deleted page is returned so the caller can check its size and take its last id.
        return querySnapshot.documents
    }


}
