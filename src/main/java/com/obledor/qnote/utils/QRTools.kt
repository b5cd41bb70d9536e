package com.obledor.qnote.utils

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.obledor.qnote.database.PointHelper
import com.obledor.qnote.model.Note

class QRTools {
    companion object {
        /**
         * Reads the QR in the picture and acts on the JSON that Note.qrJson writes: with "nid" the
         * note is copied into the user's notes, without it (the gift QR) the gift points are given.
         */
        fun scanQRImage(context: Context, bitmap: Bitmap) {
            val text = try {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                QRCodeReader().decode(
                    BinaryBitmap(HybridBinarizer(source)),
                    mapOf(DecodeHintType.TRY_HARDER to true)
                ).text
            } catch (_: Exception) {
                Toast.makeText(context, "No QR code found in the picture", Toast.LENGTH_SHORT).show()
                return
            }
            // Plain text or JSON that is not an object throws here and counts as a foreign QR.
            val map = try {
                Gson().fromJson(text, HashMap::class.java)
            } catch (_: Exception) {
                null
            }
            val uid = map?.get("uid")?.toString()
            val nid = map?.get("nid")?.toString()
            when {
                uid == null -> Toast.makeText(context, "This QR is not a note", Toast.LENGTH_SHORT).show()
                nid != null -> Note.loadNote(context, uid, nid)
                else -> PointHelper.putGiftPoints(context, uid)
            }
        }
    }
}
