package com.obledor.qnote.database

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PointHelper {

    companion object {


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

        suspend fun getPoints() : Int{
            // Stays -1 when the read fails: continueWith completes then too, so await does not throw.
            var points = -1

            DBCollections.userPointsDoc.get().addOnSuccessListener { document ->

                try {

                if (document.data == null) {

                    DBCollections.userPointsDoc.set(
                        hashMapOf(

                            "points" to 20

                        )
                    )

                }

                    Log.d("Points", "DocumentSnapshot data: ${document!!.get("points")}")

                    if (document!!.data!!["points"] == null) {

                        points = 0
                        DBCollections.userPointsDoc.set(hashMapOf("points" to 20))

                    }

                    points = if (document!!.data!!["points"] == null) 20 else document!!.data!!["points"].toString().toInt()


                }catch (e : Exception){
                    points = 20
                    DBCollections.userPointsDoc.set(hashMapOf("points" to 20))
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

                var points = -1

                DBCollections.userGiftDoc.get().addOnSuccessListener { document ->

                    try {


                        if (document.data == null) {

                            addPoints(context, 10)
                            DBCollections.userGiftDoc.set(hashMapOf("gift" to true))
                            DBCollections.firebaseController.collection("QNotes")
                                .document("$senderUID")
                                .collection("Info")
                                .document("points")
                                .update("points", FieldValue.increment(10))

                        }

                        Log.d("Points", "DocumentSnapshot data: ${document!!.get("gift")}")

                        if (document!!.data!!["gift"] == false) {

                            addPoints(context, 10)
                            DBCollections.userGiftDoc.set(hashMapOf("gift" to true))
                            DBCollections.firebaseController.collection("QNotes")
                                .document("$senderUID")
                                .collection("Info")
                                .document("points")
                                .update("points", FieldValue.increment(10))

                        }


                        points = if (document!!.data!!["points"] == null) 20 else document!!.data!!["points"].toString().toInt()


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
