/*
 * Note is the note model stored in the signed-in user's Firestore notes collection. The companion
 * side builds notes from exported JSON or from another user's stored document, saves them, and
 * supplies recycler options for the full or title-filtered list. The instance side turns a note
 * into JSON for export, or into a shortened invite payload for a QR code. Lock and unlock swap the
 * content for its encrypted or decrypted form and then persist the whole note through update,
 * which waits for the Firestore write before returning.
 */
package com.obledor.qnote.model

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.gson.Gson
import com.obledor.qnote.R
import com.obledor.qnote.database.AttachmentHandler
import com.obledor.qnote.database.DBCollections
import com.obledor.qnote.security.decryptAESCBC
import com.obledor.qnote.security.encryptAESCBC
import com.obledor.qnote.utils.AppInfo

class Note {
    /**
     * Update dereferences the id with !!, and lock and unlock refuse to run while it is null, so a
     * note needs an id before it can be changed in storage.
     */
    var id: String? = ""
    var title: String = ""
    var content: String =""
    /**
     * The secondary constructor swaps a null password for a fixed string, and lock and unlock set
     * it back to null.
     */
    var password: String? = null
    var lock: Boolean = false
    /**
     * Holds either the colour resource id or a resolved colour int. The add method turns the first
     * into the second.
     */
    var color: Int = 0;
    var mood:String=""
    var  payload:String?=""
    var uploaded=false


    enum class Moods {
        TEXT,
        IMAGE,
        AUDIO
    }

    /**
     * FirestoreRecyclerOptions built with Note::class.java turns documents into notes through this
     * no-argument constructor and the property setters.
     */
    constructor() {
        this.id = ""
        this.title = ""
        this.content = ""
        this.mood = Moods.TEXT.name
        this.payload= ""
    }

    constructor(
        id: String?,
        title: String,
        content: String,
        password: String?,
        lock: Boolean,
        color: Int?,
        mood:String?,
        payload:String?
    ) {
        this.id = id
        this.title = title
        this.content = content
        this.password = password ?: "notesoft.example"
        this.lock = lock
        // A null colour falls back to the resource id, and add later resolves that id to an actual
        // colour.
        this.color = color ?: R.color.noteColorSkyBlue
        this.mood= mood ?: Moods.TEXT.name
        this.payload= payload ?: ""
    }
    companion object {
        /**
         * Gson reads the input into an untyped map. The json property writes lock and colour as
         * strings, so "true" and "-16711936" parse back through toBoolean and toInt. A missing
         * colour becomes "null", so toInt throws; the catch then shows a toast and returns null.
         */
        fun createNoteFromJson(context: Context, input: String): Note? {
            @Suppress("UNCHECKED_CAST")
            var map = try {
                Gson().fromJson(input, HashMap::class.java) as HashMap<String, Any>?
            } catch (e: Exception) {
                null
            }
            // Unparseable input, or input without a title or content, gives null and shows no
            // toast.
            if (map == null || map["title"] == null || map["content"] == null)
                return null

            try {
                return Note(
                    // json leaves a null id out, so a missing id stays null as well
                    id = if (map["id"] == null || map["id"] == "null") null else map["id"].toString(),
                    title = map["title"].toString(),
                    content = map["content"].toString(),
                    password = map["password"]?.toString(),
                    lock = map["lock"].toString().toBoolean(),
                    color = map["color"].toString().toInt(),
                    mood = map["mood"].toString(),
                    payload = map["payload"].toString()
                )
            } catch (e: Exception) {
                Toast.makeText(context, "Error in Read the json", Toast.LENGTH_SHORT)
                    .show()
                return null
            }
        }

        /**
         * If the colour still equals the resource id, it is replaced by the resolved colour int,
         * with no theme, before the write. Firestore then gives the new document its own generated
         * id.
         */
        fun add(context: Context, note: Note): Boolean {
            if (note.color == R.color.noteColorSkyBlue)
                note.color = context.resources.getColor(R.color.noteColorSkyBlue, null)
            return DBCollections.userNotesCollection.add(note)
                .addOnSuccessListener {
                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener {
                    Toast.makeText(
                        context,
                        "Failed ${it.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                .isSuccessful
        }
        /**
         * Lists every note in the user's collection, sorted by title.
         */
        fun returnAllNotes(): FirestoreRecyclerOptions<Note> {
            val query =
                DBCollections.userNotesCollection.orderBy("title")
            return FirestoreRecyclerOptions.Builder<Note>()
                .setQuery(query, Note::class.java)
                .build()
        }

        fun returnFilteredNotes(filter: String): FirestoreRecyclerOptions<Note> {
            // Prefix match on the title: '\uf8ff' is the upper bound of the range
            val query =
                DBCollections.userNotesCollection
                    .orderBy("title").startAt(filter).endAt(filter+'\uf8ff')

            return FirestoreRecyclerOptions.Builder<Note>()
                .setQuery(query, Note::class.java)
                .build()
        }
        /**
         * Reads QNotes/userID/Notes/noteID, which may belong to another user. The id is passed as
         * null, so add saves the note as a new document in the current user's collection. A
         * missing document leaves data null, so data!! throws, and the catch shows the failure
         * toast.
         */
        fun loadNote(context: Context,userID:String, noteID: String) {
            DBCollections.firebaseController
                .collection("QNotes")
                .document(userID).collection("Notes").document(noteID)
                .get().addOnSuccessListener { it ->
                    var data = it.data
                    try {
                        var note = Note(null,
                            data!!["title"].toString(),
                            data["content"].toString(),
                            data["password"].toString(),
                            data["lock"].toString().toBoolean(),
                            data["color"].toString().toInt(),
                            data["mood"].toString(),
                            data["payload"].toString()
                        )
                        if(note.title=="Q.Note Gift" && note.content.contains(AppInfo.appLink.toString()))
                            add(context,note)
                        else
                            add(context,note)
                    } catch (e: java.lang.Exception) {
                        Toast.makeText(context, "Failed to load Or Deleted Note", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
        }
    }
    /**
     * Every value is a string, and the password and uploaded fields are left out, so exported JSON
     * never carries the password.
     */
    private val userMap: HashMap<String, String?>
        get() = hashMapOf(
            "id" to this.id,
            "title" to this.title,
            "content" to this.content,
            "color" to this.color.toString(),
            "lock" to this.lock.toString(),
            "mood" to this.mood,
            "payload" to this.payload
        )

    public val json: String
        get() = Gson().toJson(userMap)

    /**
     * A 120-character title keeps indices 0..95 plus " .." (99 chars in total). A 600-character
     * content keeps 500 chars plus " ..". It needs a signed-in appUser and leaves out colour, lock
     * and payload.
     */
    val qrJson: String
        get() {
            var content = this.content
            var title = this.title

            if(title.length>100)
                title = title.subSequence(0..95).toString() + " .."
            if(content.length>500)
                content = content.subSequence(0..499).toString() + " .."

            val inviteMap = hashMapOf(
                "Download Q.Note from" to AppInfo.appLink.toString(),
                "nid" to this.id,
                "uid" to DBCollections.appUser!!.uid,
                "title" to title,
                "content" to content,
                "mood" to mood,
                "appName" to "QNote",
                "publisher" to "NoteSoft.example"
            )
            return Gson().toJson(inviteMap)
        }


    /**
     * Overwrites the document whose id matches this note with the note's current fields. The id
     * must not be null.
     */
    public fun update(context: Context?): Boolean {
        var x = DBCollections.userNotesCollection.document(this.id!!).set(this)
            .addOnSuccessListener {
                Toast.makeText(context, "Updated", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                Toast.makeText(
                    context,
                    "Failed ${it.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }


        // Blocks until the write has finished
        while (!x.isComplete)
            continue
        return x.isSuccessful
    }


    /**
     * Returns true at once if the note is already locked. An empty result from encryption returns
     * false and leaves the note unchanged. The content and lock flag change in memory first, and
     * then update writes the whole note.
     */
    public fun lock(
        context: Context?,
        userPassword: String
    ): Boolean {
        if (this.lock)
            return true
        if (context.toString().trim().length == 0 || this.id == null) {
            return false
        }
        try {
            var encryptedContent =
                encryptAESCBC(
                    this.content,
                    userPassword
                )
            if (encryptedContent == "")
                return false
            this.password = null
            this.content = encryptedContent
            this.lock = true
            return this.update(context)
        } catch (e: Exception) {
            Toast.makeText(context, "Can't Lock Maybe the note too small or too big", Toast.LENGTH_SHORT).show()
            return false
        }

    }


    /**
     * Decryption gives null for content it cannot decrypt. In that case the method returns false
     * and the encrypted content stays in place. Otherwise the plain text replaces it and the note
     * is saved unlocked.
     */
    public fun unlock(
        context: Context?,
        userPassword: String
    ): Boolean {
        if (!this.lock)
            return true
        if ( context.toString().trim().length == 0 || this.id == null) {
            return false
        }
        try{
            var decryptedContent =
                decryptAESCBC(
                    this.content,
                    userPassword
                )
            if (decryptedContent == null)
                return false
            this.password = null
            this.content = decryptedContent
            this.lock = false
            return this.update(context)
        }
        catch (e:Exception){
            Toast.makeText(context,"Can't Lock Maybe the note too small or too big",Toast.LENGTH_SHORT).show()
            return false
        }


    }
    fun loadPayload(inputPayload:String)
    {
        if(inputPayload.startsWith("noteID=",false))
        {
            var pay=inputPayload.subSequence(7,inputPayload.lastIndex)
        }
    }
    /**
     * A null payload is passed on as an empty string, and AttachmentHandler decides what bitmap,
     * if any, that gives.
     */
    fun getImage(context:Context): Bitmap? {
        return AttachmentHandler.stringToBitmap(context,payload ?: "")
    }
}
