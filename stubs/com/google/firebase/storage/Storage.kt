// Replacement for Firebase Storage written for this project: bytes are kept in files under
// <java.io.tmpdir>/firebase-storage, and download URLs are those files' file:// Uris.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FirebaseStorage private constructor() {
    val reference = StorageReference(File(System.getProperty("java.io.tmpdir"), "firebase-storage"))

    companion object {
        private val inst = FirebaseStorage()
        fun getInstance() = inst
    }
}

class StorageReference internal constructor(private val file: File) {
    fun child(path: String) = StorageReference(File(file, path))

    fun putBytes(bytes: ByteArray) = UploadTask(try {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(UploadTask.TaskSnapshot())
    } catch (e: IOException) {
        Tasks.forException(e)
    })

    // Fails where nothing was put.
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException("$file"))
}

// The finished upload; chained on like a Task.
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) {
    class TaskSnapshot internal constructor()

    fun <R> continueWithTask(c: Continuation<TaskSnapshot, Task<R>>): Task<R> = task.continueWithTask(c)
}
