/*
 * Keeps a user's point balance in a Firestore document and grants a one-time gift bonus. getPoints
 * suspends until the points document has been read and returns the stored balance, writing a
 * default when the document, the field or a number is missing, and -1 when the read fails.
 * addPoints gets the balance through getPoints and writes back the sum. putGiftPoints checks a
 * gift flag document and, while the gift is unclaimed, credits both the current user and the
 * sender and then sets the flag to true.
 */
package com.obledor.qnote.database

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.google.firebase.firestore.FieldValue
import com.obledor.qnote.utils.AppInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PointHelper {

    companion object {


        /**
         * This is a read followed by a separate write, not an atomic increment: with 15 stored and
         * points 10, res is 25, and any write that lands between the read and the set is
         * overwritten.
         */
        fun addPoints(context : Context, points: Int) {

            CoroutineScope(Dispatchers.Main).launch {

                    val current = getPoints()
                    // -1 means the points could not be read, so nothing is written over them.
                    if (current == -1) return@launch
                    val res = points + current

                    DBCollections.userPointsDoc.set(
                        hashMapOf(

                            "points" to res

                        )
                    ).addOnSuccessListener {
                        Toast.makeText(context,"$res update" , Toast.LENGTH_SHORT).show()
                    }.addOnFailureListener{
                        Toast.makeText(context,"Failed to add ${it.message}" , Toast.LENGTH_SHORT).show()

                    }



            }.start()
        }

        /**
         * Returns the stored balance, or AppInfo.defaultUserPoints after resetting the document
         * when it is absent, lacks the field or holds a value that does not parse as an Int.
         */
        suspend fun getPoints() : Int{
            // Stays -1 when the read fails: continueWith completes then too, so await does not throw.
            var points = -1

            DBCollections.userPointsDoc.get().addOnSuccessListener { document ->

                try {

                // A missing document gets the default written here, then data!! below throws, and
                // the catch writes the default again and returns it.
                if (document.data == null) {

                    DBCollections.userPointsDoc.set(
                        hashMapOf(

                            "points" to AppInfo.defaultUserPoints

                        )
                    )

                }

                    Log.d("Points", "DocumentSnapshot data: ${document!!.get("points")}")

                    if (document!!.data!!["points"] == null) {

                        points = 0
                        DBCollections.userPointsDoc.set(hashMapOf("points" to AppInfo.defaultUserPoints))

                    }

                    // The value is parsed from its string form, so a stored 15 gives 15, while a
                    // non-integer such as 15.5 throws and falls to the catch, which overwrites it
                    // with the default.
                    points = if (document!!.data!!["points"] == null) AppInfo.defaultUserPoints else document!!.data!!["points"].toString().toInt()


                }catch (e : Exception){
                    points = AppInfo.defaultUserPoints
                    DBCollections.userPointsDoc.set(hashMapOf("points" to AppInfo.defaultUserPoints))
                    Log.d("Points", "No such document")
                }

            }
                .addOnFailureListener { exception ->
                    Log.d("Points", "get failed with ", exception)
                }.continueWith { }.await()

            return points
        }

        fun putGiftPoints(context : Context, senderUID : String) {

            CoroutineScope(Dispatchers.Main).launch {

                DBCollections.userGiftDoc.get().addOnSuccessListener { document ->

                    try {


                        // An absent flag document counts as unclaimed; after the award, data!!
                        // below throws and the catch only logs, so the gift is not granted a
                        // second time in this call.
                        if (document.data == null) {

                            addPoints(context, AppInfo.defaultGiftPoints)
                            DBCollections.userGiftDoc.set(hashMapOf("gift" to true))
                            // FieldValue.increment adds on the server without reading first, and
                            // update fails if the sender's points document does not exist.
                            DBCollections.firebaseController.collection("QNotes")
                                .document(senderUID)
                                .collection("Info")
                                .document("points")
                                .update("points", FieldValue.increment(AppInfo.defaultGiftPoints.toLong()))

                        }

                        Log.d("Points", "DocumentSnapshot data: ${document!!.get("gift")}")

                        // A flag of true or a missing gift field grants nothing.
                        if (document!!.data!!["gift"] == false) {

                            addPoints(context, AppInfo.defaultGiftPoints)
                            DBCollections.userGiftDoc.set(hashMapOf("gift" to true))
                            DBCollections.firebaseController.collection("QNotes")
                                .document(senderUID)
                                .collection("Info")
                                .document("points")
                                .update("points", FieldValue.increment(AppInfo.defaultGiftPoints.toLong()))

                        }


                    } catch (e: Exception) {
                        Log.d("Points", "No such document")
                    }

                }
                    .addOnFailureListener { exception ->
                        Log.d("gift", "get failed with ", exception)
                    }.continueWith { }.await()

            }.start()

        }


    }
}
