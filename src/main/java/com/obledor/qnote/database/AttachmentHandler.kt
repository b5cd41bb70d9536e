package com.obledor.qnote.database

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.widget.ImageView
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.UploadTask
import com.obledor.qnote.R
import com.obledor.qnote.ui.fragments.AddFragment
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.util.UUID

class AttachmentHandler {

    companion object {

        /**
         * Quality for JPEG compression, in the range 0 to 100.
         */
        private const val imageQuality = 95

        // upload image to database
        fun uploadBitmap(fragment: AddFragment, bitmap: Bitmap, title: String, content: String) {

            // convert to byteArray
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos)
            val data: ByteArray = baos.toByteArray()

            // select Database Reference for file
            // A random part keeps notes with the same title from sharing one file.
            val storageRef = DBCollections.mStorageRef.child("QNotes/images/" + DBCollections.appUser!!.uid + "/" + title + "-" + UUID.randomUUID() + ".jpg")

            // upload data to Database
            val uploadTask = storageRef.putBytes(data)

            // take response from database and send uri back to update the Note Database
            uploadTask
                .continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            // Rethrowing fails the chained task, so the complete listener saves
                            // the note without an attachment.
                            throw it
                        }
                    }
                    // The download URL can be asked for only after the upload has finished.
                    return@Continuation storageRef.downloadUrl
                })
                .addOnCompleteListener(OnCompleteListener<Uri> { task ->

                    if (task.isSuccessful) {

                        // save note with attachment uri
                        fragment.saveNote(true,title,content,task.result.toString())
                    } else {
                        // save note without attachment uri in case of error
                        fragment.saveNote(false,title,content,"")
                    }
                })
        }

        // get image from database again with the given url
        fun getImage(payload: String, targetImageView: ImageView) {

            Picasso.get()
                .load(payload)
                .placeholder(R.drawable.ic_baseline_cloud_upload_24)
                .error(R.drawable.ic_baseline_image_close_24)
                .into(targetImageView)

        }

        fun getBitmapFromURL(contentResolver: ContentResolver, uri: Uri):Bitmap{
            val bitmap: Bitmap

            // get bitmap based on system running
            bitmap = if (Build.VERSION.SDK_INT < 28) {
                MediaStore.Images.Media.getBitmap(contentResolver, uri)
            } else {
                val source = ImageDecoder.createSource(contentResolver, uri)
                ImageDecoder.decodeBitmap(source)
            }

            return bitmap
        }

        fun bitmapToString(bitmap: Bitmap):String{
            //convert bitmap to a base64 String
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, byteArrayOutputStream)
            // DEFAULT adds line breaks, which stringToBitmap's DEFAULT decode accepts.
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        }

        fun stringToBitmap(context:Context,dataString:String):Bitmap{
            // decode the string to a Bitmap
            return try {
                Base64.decode(dataString, Base64.DEFAULT).let {
                    // Bad Base64 throws, and bytes that don't decode give null, which fails the
                    // non-null Bitmap type. Both fall back to the default bitmap.
                    val bitMap: Bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                    bitMap
                }
            }catch (e:Exception){
                getDefaultBitmap(context)
            }

        }

        fun getDefaultBitmap(context: Context):Bitmap{

            return BitmapFactory.decodeResource(context.resources,R.drawable.ic_baseline_image_close_24)
        }

    }
}
