/*
 * Holds shared Firebase handles and Firestore and Storage references for the signed-in user,
 * rooted at the QNotes document keyed by that user's uid. The fields are set when the companion
 * object is first used, and init() rebuilds them for whoever is signed in then.
 */
package com.obledor.qnote.database

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

class DBCollections {
    companion object {
        var firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
        var myStorage: FirebaseStorage = FirebaseStorage.getInstance()
        var firebaseController: FirebaseFirestore = FirebaseFirestore.getInstance()
        /**
         * A signed-in user is required here and in init(): if currentUser is null, the !! on the
         * next line throws NullPointerException.
         */
        var appUser: FirebaseUser? = firebaseAuth.currentUser
        var userDoc: DocumentReference = firebaseController.collection("QNotes").document(appUser!!.uid)
        var userInfoCollection: CollectionReference = userDoc.collection("Info")
        var userNotesCollection: CollectionReference = userDoc.collection("Notes")
        var mStorageRef: StorageReference = myStorage.reference
        var userPointsDoc: DocumentReference = userInfoCollection.document("points")
        var userGiftDoc: DocumentReference = userInfoCollection.document("gift")

        // Re-reads the signed-in user and rebuilds all references for that user.
        fun init() {
            firebaseAuth = FirebaseAuth.getInstance()
            myStorage = FirebaseStorage.getInstance()
            firebaseController = FirebaseFirestore.getInstance()
            appUser = firebaseAuth.currentUser
            // Each reference is built from the one assigned just above it, so userDoc must be
            // rebuilt before the Info and Notes collections and the points and gift documents.
            userDoc = firebaseController.collection("QNotes").document(appUser!!.uid)
            userInfoCollection = userDoc.collection("Info")
            userNotesCollection = userDoc.collection("Notes")
            mStorageRef = myStorage.reference
            userPointsDoc = userInfoCollection.document("points")
            userGiftDoc = userInfoCollection.document("gift")
        }
    }

}
